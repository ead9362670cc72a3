package me.valnolio.customtogglebutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * ToggleButton whose checked and unchecked looks come from the toggle_background selector,
 * recoloured from the CustomToggleButton XML attributes.
 */
public class CustomToggleButton extends ToggleButton {

    public static final String TAG = "CustomToggleButton";

    public CustomToggleButton(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * This constructor and the three- and four-argument ones apply the styled background and
     * colours; the one-argument constructor calls initialize(context) alone.
     */
    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    /**
     * Inflates R.layout.layout with no parent and drops the result, so the button's look is left
     * unchanged.
     */
    public void initialize(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.layout, null, false);

    }

    public void initialize(Context context, AttributeSet attrs) {

        try {                        //Setting the base state drawable
            setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toggle_background, null));
        } catch (Exception e) {
            // Fallback path if the compat lookup throws; it loads the same resource.
            setBackground(getResources().getDrawable(R.drawable.toggle_background));
        }

        // toggle_background must be a selector (StateListDrawable), or this cast throws
        // ClassCastException.
        // mutate() gives this button its own copies of the shapes, so the changes below stay off
        // the state that the resource cache hands to other buttons.
        StateListDrawable bases = ((StateListDrawable) getBackground().mutate());
        DrawableContainer.DrawableContainerState stateListState = (DrawableContainer.DrawableContainerState) bases.getConstantState();

        Drawable[] drawables = stateListState.getChildren();

        // Child order follows the selector's items: the first must be the unchecked shape and the
        // second the checked one, and both must be GradientDrawable.
        GradientDrawable uncheckedDrawable = (GradientDrawable) drawables[0];
        GradientDrawable checkedDrawable = (GradientDrawable) drawables[1];

        //typed array
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomToggleButton);

        // Both fills default to the same colour, so an unstyled button looks the same in either
        // state.
        int checkedColor = typedArray.getColor(R.styleable.CustomToggleButton_checkedColor, Color.parseColor("#FF4081"));
        int uncheckedColor = typedArray.getColor(R.styleable.CustomToggleButton_uncheckedColor, Color.parseColor("#FF4081"));
        // The default 4 is a raw pixel value; an XML dimension arrives already converted to
        // pixels. The radius defaults to 15dp, so at density 2.0 it is 30 pixels.
        float borderWidth = typedArray.getDimension(R.styleable.CustomToggleButton_borderWidth, 4);
        float radius = typedArray.getDimension(R.styleable.CustomToggleButton_radius, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
        int checkedTextColor = typedArray.getColor(R.styleable.CustomToggleButton_checkedTextColor, ContextCompat.getColor(context, R.color.CheckedTextColor));
        int uncheckedTextColor = typedArray.getColor(R.styleable.CustomToggleButton_uncheckedTextColor, ContextCompat.getColor(context, R.color.uncheckedTextColor));
        typedArray.recycle();

        Log.d(TAG, "initialize: " + borderWidth);


        // The colours must stay in the same order as the states below; the first matching state
        // wins, so checked comes before not-checked.
        int[] colors = {checkedTextColor, uncheckedTextColor};
        // for various states
        int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};

        setTextColor(new ColorStateList(states, colors));


        //set the values
        checkedDrawable.setStroke(Math.round(borderWidth), checkedColor);
        checkedDrawable.setColor(checkedColor);
        checkedDrawable.setCornerRadius(radius);
        // setStroke takes whole pixels, so a width of 2.5 rounds to 3. The unchecked shape gets
        // only a stroke and keeps the fill from the resource.
        uncheckedDrawable.setStroke(Math.round(borderWidth), uncheckedColor);

        uncheckedDrawable.setCornerRadius(radius);

    }


}

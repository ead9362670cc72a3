package sj.videoconverter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * The settings rows: go premium, privacy policy, license and contact us, plus the back arrow of
 * its own app bar. Opened from the home screen's more-options icon and from the progress dialog.
 */
class SettingsActivity : AppCompatActivity() {
    lateinit var goBackImg: ImageView
    lateinit var premiumNoAdLayout: View
    lateinit var privacyPolicyLayout: View
    lateinit var licenseLayout: View
    lateinit var contactUsLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        goBackImg = findViewById(R.id.settings_goback)
        premiumNoAdLayout = findViewById(R.id.premium_no_ad_settings)
        privacyPolicyLayout = findViewById(R.id.privacy_policy_settings)
        licenseLayout = findViewById(R.id.license_settings)
        contactUsLayout = findViewById(R.id.contactus_settings)

        goBackImg.setOnClickListener {
            finish()
        }

        premiumNoAdLayout.setOnClickListener {
            startActivity(Intent(this, GoPremiumActivity::class.java))
        }

        // The privacy_policy and license strings hold the pages' addresses.
        privacyPolicyLayout.setOnClickListener {
            openPage(getString(R.string.privacy_policy))
        }

        licenseLayout.setOnClickListener {
            openPage(getString(R.string.license))
        }

        // mailto: with no address lets only e-mail apps answer; the user fills in the recipient.
        contactUsLayout.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "No e-mail app found", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openPage(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }
}

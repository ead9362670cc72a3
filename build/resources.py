"""Unpacks the AARs that Maven copied to target/aar (and target/aar-test), merges the Android
resources with Debian's aapt into target/resources.ap_ and writes the libraries' R classes.

aapt v1 insists that attr is resource type 0x01, while the app's R.java has attr at 0x04: the
resources are built with the two type ids swapped in public.xml, and swapped back afterwards in the
built package and in the generated R files."""
import glob, os, re, shutil, struct, subprocess, zipfile

T = 'target'
FW = '/usr/share/android-framework-res/framework-res.apk'
ATTR, SWAP = 0x01, 0x04


def unpack_aars(src, classes):
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(f'{T}/{src}/*.aar')):
        name = os.path.basename(aar)[:-4]
        out = f'{T}/aar-x/{name}'
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if member != 'META-INF/MANIFEST.MF':
                            z.extract(member, classes)
        if os.path.isdir(f'{out}/res') and os.listdir(f'{out}/res'):
            res_dirs.append(fix_library_res(out))
        rtxt = f'{out}/R.txt'
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(re.search(r'package="([^"]+)"', open(f'{out}/AndroidManifest.xml').read()).group(1))
    return res_dirs, packages


def fix_library_res(out):
    """What old aapt cannot read in newer libraries' resources."""
    res = f'{out}/res'
    for d in os.listdir(res):
        if re.search(r'-v3\d', d):
            shutil.rmtree(f'{res}/{d}')
    for f in glob.glob(f'{res}/values*/*.xml'):
        s = open(f, encoding='utf-8').read()
        s = re.sub(r'<id name=', '<item type="id" name=', s)
        s = re.sub(r'(<attr name="android:[^"]+") format="[^"]+"', r'\1', s)
        s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="fraction" name="\1">\2</item>', s)
        open(f, 'w', encoding='utf-8').write(s)
    for f in glob.glob(f'{res}/layout*/*.xml'):
        s = open(f, encoding='utf-8').read()
        open(f, 'w', encoding='utf-8').write(s.replace('"@id/', '"@+id/'))
    return res


def swap_type(i):
    t = (i >> 16) & 0xff
    return (i & 0xff00ffff) | ({ATTR: SWAP, SWAP: ATTR}[t] << 16) if i >> 24 == 0x7f and t in (ATTR, SWAP) else i


def swap_words(data, start, end):
    for off in range(start, end - 3, 4):
        if data[off - 4:off - 1] == b'\x08\x00\x00' and data[off - 1] >= 0x10:
            continue  # a number or a colour, not a reference
        (w,) = struct.unpack_from('<I', data, off)
        s = swap_type(w)
        if s != w:
            struct.pack_into('<I', data, off, s)


def swap_arsc(data):
    """Swaps the type ids in the package's type chunks, its type names and every reference."""
    (hsize,) = struct.unpack_from('<H', data, 2)
    off = hsize
    while off < len(data):
        ctype, chsize, csize = struct.unpack_from('<HHI', data, off)
        if ctype == 0x0200:  # package
            type_strings, = struct.unpack_from('<I', data, off + 8 + 4 + 256)
            pool = off + type_strings
            offsets = pool + struct.unpack_from('<H', data, pool + 2)[0]
            a, b = offsets + 4 * (ATTR - 1), offsets + 4 * (SWAP - 1)
            data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
            sub = off + chsize
            while sub < off + csize:
                stype, shsize, ssize = struct.unpack_from('<HHI', data, sub)
                if stype in (0x0201, 0x0202):  # type, typeSpec
                    if data[sub + 8] in (ATTR, SWAP):
                        data[sub + 8] = SWAP if data[sub + 8] == ATTR else ATTR
                    swap_words(data, sub + shsize, sub + ssize)
                sub += ssize
        off += csize


def build():
    os.makedirs(f'{T}/classes', exist_ok=True)
    os.makedirs(f'{T}/test-classes', exist_ok=True)
    lib_res, packages = unpack_aars('aar', f'{T}/classes')
    unpack_aars('aar-test', f'{T}/test-classes')

    app_res = f'{T}/res-app'
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree('src/main/res', app_res)
    public = f'{app_res}/values/public.xml'
    if os.path.exists(public):
        s = open(public).read()
        s = re.sub(r'0x7f[0-9a-f]{6}', lambda m: '0x%08x' % swap_type(int(m.group(0), 16)), s)
        open(public, 'w').write(s)

    shim = f'{T}/android-shim'
    os.makedirs(f'{shim}/res/values', exist_ok=True)
    open(f'{shim}/AndroidManifest.xml', 'w').write('<manifest package="android"/>\n')
    open(f'{shim}/res/values/public.xml', 'w').write(
        '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', f'{shim}/AndroidManifest.xml', '-S', f'{shim}/res',
                    '-F', f'{shim}/shim.apk'], check=True)

    gen = f'{T}/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = f'{T}/resources.ap_'
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-S', app_res]
    for r in lib_res:
        cmd += ['-S', r]
    cmd += ['-I', f'{shim}/shim.apk', '-I', FW, '-F', apk, '-J', gen, '--extra-packages', ':'.join(packages)]
    run = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    # The shim's attr lies beyond framework-res's attr count, which aapt warns of at each use.
    print(''.join(l for l in run.stderr.splitlines(True) if '0x01010647' not in l and 'typeSpec entry count' not in l), end='')
    run.check_returncode()
    os.remove(f'{gen}/sj/videoconverter/R.java')

    for f in glob.glob(f'{gen}/**/R.java', recursive=True):
        s = open(f).read()
        s = re.sub(r'0x7f[0-9a-f]{6}', lambda m: '0x%08x' % swap_type(int(m.group(0), 16)), s)
        open(f, 'w').write(s)

    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            data = bytearray(data)
            if info.filename == 'resources.arsc':
                swap_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                swap_words(data, 8, len(data))
            z.writestr(info, bytes(data))


build()

#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Mirrors src/main/java into target/src-main, less the files that build/excluded.txt names.
2. Unpacks the classes of each AAR that Maven copied to target/aar (main ones into target/classes,
   test-only ones into target/test-classes): Maven puts no AAR on a class path.
3. Packages the resources with Debian's aapt into target/resources.ap_ and writes the library R
   classes into target/generated-sources/r (the app keeps its committed R.java: a copy of
   src/main/res in target/res-app gets a values/public.xml that pins each resource to its id).
4. Writes Robolectric's com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, xml.etree.ElementTree as ET, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src/main/java')
ANDROID = 'http://schemas.android.com/apk/res/android'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', 'http://schemas.android.com/tools')
MIN_SDK, TARGET_SDK = '26', '34'


def mirror():
    # '**' spans folders, '*' does not
    patterns = [re.compile(re.escape(l.strip()).replace(r'\*\*', '.*').replace(r'\*', '[^/]*') + '$')
                for l in open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(ROOT, 'build/excluded.txt')) if l.strip() and not l.startswith('#')]
    out = os.path.join(T, 'src-main')
    shutil.rmtree(out, ignore_errors=True)
    for d, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), SRC)
            if any(p.match(rel) for p in patterns):
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(d, f), os.path.join(out, rel))


def unpack(aar, classes, res_root):
    """Unpacks the classes of one AAR; returns (package, its res copy or None, its manifest)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        manifest = ET.fromstring(z.read('AndroidManifest.xml'))
        stamp = os.path.join(classes, '.aar', name)
        if not os.path.exists(stamp):
            for entry in z.namelist():
                if entry == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', entry):
                    with zipfile.ZipFile(z.open(entry)) as jar:
                        jar.extractall(classes, [n for n in jar.namelist()
                                                 if not n.startswith('META-INF/') or n.endswith('.kotlin_module')
                                                 or n.startswith('META-INF/services/')])
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            open(stamp, 'w').close()
        res = None
        has_r = 'R.txt' in z.namelist() and z.read('R.txt').strip()
        if any(n.startswith('res/') and not n.endswith('/') for n in z.namelist()):
            res = os.path.join(res_root, name)
            if not os.path.exists(res):
                for entry in z.namelist():
                    if entry.startswith('res/') and not entry.endswith('/'):
                        data = z.read(entry)
                        if entry.endswith('.xml') and entry.startswith('res/values'):
                            # aapt v1 does not know the <id name=".."/> short form
                            data = re.sub(rb'<id name=', b'<item type="id" name=', data)
                        path = os.path.join(res_root, name, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        open(path, 'wb').write(data)
            res = os.path.join(res, 'res')
    return (manifest.get('package') if has_r else None), res, manifest


def android_stub():
    """framework-res is Android 10: a tiny 'android' package adds the newer attrs at their real ids."""
    d = os.path.join(T, 'android-stub')
    apk = os.path.join(d, 'android.apk')
    os.makedirs(os.path.join(d, 'res/values'), exist_ok=True)
    open(os.path.join(d, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="%s" package="android"/>\n' % ANDROID)
    open(os.path.join(d, 'res/values/attrs.xml'), 'w').write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/>'
        '<attr name="localeConfig" format="reference"/>'
        '<public type="attr" name="localeConfig" id="0x0101065b"/></resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
                    '-S', os.path.join(d, 'res'), '-F', apk], check=True)
    return apk


def app_res():
    """Copies src/main/res to target/res-app and pins its resources to the committed R.java's ids."""
    src, out = os.path.join(ROOT, 'src/main/res'), os.path.join(T, 'res-app')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(src, out)
    defined = set()
    for d in os.listdir(src):
        kind = d.split('-')[0]
        for f in os.listdir(os.path.join(src, d)):
            path = os.path.join(src, d, f)
            if kind != 'values':
                defined.add((kind, f.split('.')[0]))
            if not f.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            defined.update(('id', n) for n in re.findall(r'"@\+id/([\w.]+)"', text))
            if kind == 'values':
                for e in ET.fromstring(text):
                    if e.get('name'):
                        t = e.get('type') if e.tag == 'item' else {'string-array': 'array', 'integer-array': 'array',
                                                                  'declare-styleable': 'styleable'}.get(e.tag, e.tag)
                        defined.add((t, e.get('name')))
    # R.java writes '.' in resource names as '_'
    names = {(t, n.replace('.', '_')): n for t, n in defined}
    lines, kind = [], None
    for l in open(os.path.join(SRC, 'com/m404/app/R.java'), encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', l) or re.match(r'\s*public static int (\w+) = (0x[0-9a-f]+);', l)
        if m and m.lastindex == 1:
            kind = m.group(1)
        elif m and (kind, m.group(1)) in names:
            lines.append('    <public type="%s" name="%s" id="%s"/>\n' % (kind, names[kind, m.group(1)], m.group(2)))
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    open(os.path.join(out, 'values/public.xml'), 'w').write('<resources>\n%s</resources>\n' % ''.join(lines))
    return out


def main():
    mirror()
    main_aars = set(os.listdir(os.path.join(T, 'aar/main')))
    packages, res_dirs, test_children = [], [], []
    for f in sorted(os.listdir(os.path.join(T, 'aar/all'))):
        is_main = f in main_aars
        pkg, res, manifest = unpack(os.path.join(T, 'aar/all', f),
                                    os.path.join(T, 'classes' if is_main else 'test-classes'),
                                    os.path.join(T, 'aar-res'))
        if pkg and pkg not in packages:
            packages.append(pkg)
        if res:
            res_dirs.append(res)
        if not is_main:
            app = manifest.find('application')
            test_children += list(app) if app is not None else []
    # The manifest that Robolectric reads also carries the test AARs' activities.
    manifest = ET.parse(os.path.join(ROOT, 'src/main/AndroidManifest.xml')).getroot()
    app = manifest.find('application')
    if app is None:
        app = ET.SubElement(manifest, 'application')
    app.extend(test_children)
    merged = os.path.join(T, 'AndroidManifest.xml')
    ET.ElementTree(manifest).write(merged, encoding='utf-8', xml_declaration=True)
    gen = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', merged]
    own_res = os.path.isdir(os.path.join(ROOT, 'src/main/res'))
    for r in ([app_res()] if own_res else []) + res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-I', android_stub(),
            '--min-sdk-version', MIN_SDK, '--target-sdk-version', TARGET_SDK, '-J', gen,
            '--extra-packages', ':'.join(packages), '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    # The app's ids are the committed R.java's (res-app/values/public.xml pins them).
    os.remove(os.path.join(gen, 'com/m404/app/R.java'))
    cfg = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.m404.app\n'
        % (merged, os.path.join(T, 'resources.ap_')))


main()

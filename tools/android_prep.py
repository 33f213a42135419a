#!/usr/bin/env python3
"""Build step for Maven (there is no Gradle or Android SDK here): unpacks the AndroidX AARs onto
the class paths, runs aapt 1 over the app's and the libraries' resources, and writes Robolectric's
test_config.properties.

usage: android_prep.py BUILD_DIR PROJECT_DIR FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile

build, project, framework = sys.argv[1:4]
aars = os.path.join(build, 'aar')
work = os.path.join(build, 'aar-unpacked')
gen = os.path.join(build, 'generated-sources', 'r')
classes = os.path.join(build, 'classes')
test_classes = os.path.join(build, 'test-classes')


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            # The .kotlin_module files let kotlinc find the top-level functions.
            if n.endswith('.kotlin_module') or n.endswith('.class') and not n.startswith('META-INF/'):
                z.extract(n, into)


def unpack(scope, into, skip=()):
    """Unpacks each AAR of one scope; gives (res dir, package) of those with resources."""
    found = []
    top = os.path.join(aars, scope)
    for root, _, names in sorted(os.walk(top)):
        for name in sorted(names):
            if not name.endswith('.aar') or name in skip:
                continue
            dest = os.path.join(work, name[:-4])
            if not os.path.isdir(dest):
                with zipfile.ZipFile(os.path.join(root, name)) as z:
                    z.extractall(dest)
            libs_dir = os.path.join(dest, 'libs')
            jars = [os.path.join(dest, 'classes.jar')] + (
                [os.path.join(libs_dir, j) for j in sorted(os.listdir(libs_dir)) if j.endswith('.jar')]
                if os.path.isdir(libs_dir) else [])
            for jar in jars:
                if os.path.isfile(jar):
                    unpack_jar(jar, into)
            res = os.path.join(dest, 'res')
            manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if os.path.isdir(res) and os.listdir(res):
                found.append((res, package))
    return found


def patch_values(res):
    """aapt 1 knows neither <id name=…/> in values nor android:lStar (API 31)."""
    for root, _, names in os.walk(res):
        for name in names:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(root, name)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name=', '<item type="id" name=', text)
            new = new.replace('android:lStar', 'android_lStar')
            if os.path.basename(root).startswith('values') and 'android_lStar' in new \
                    and '<attr name="android_lStar" format="float"/>' not in new:
                new = re.sub(r'(<resources[^>]*>)', r'\1\n    <attr name="android_lStar" format="float"/>', new, 1)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


libs = unpack('main', classes)
unpack('test', test_classes, {n for _, _, ns in os.walk(os.path.join(aars, 'main')) for n in ns})
for res, _ in libs:
    patch_values(res)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(build, 'resources.ap_')
main = os.path.join(project, 'src', 'main')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(main, 'AndroidManifest.xml'), '-I', framework,
       '-S', os.path.join(main, 'res')]
for res, _ in libs:
    cmd += ['-S', res]
packages = sorted({p for _, p in libs} - {'com.welbeno.netz'})
cmd += ['--extra-packages', ':'.join(packages), '-J', gen, '-F', apk]
if os.path.isdir(os.path.join(main, 'assets')):
    cmd += ['-A', os.path.join(main, 'assets')]
subprocess.run(cmd, check=True)
# The hand-written com/welbeno/netz/R.java stands; aapt gives it the same ids (res/values/public.xml).
os.remove(os.path.join(gen, 'com', 'welbeno', 'netz', 'R.java'))

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(main, 'AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
    f.write('android_custom_package=com.welbeno.netz\n')

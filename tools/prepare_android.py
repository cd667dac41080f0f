#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (pom.xml, exec-maven-plugin).

Maven puts no AAR on a class path, so this script
  1. unzips every AAR that maven-dependency-plugin copied into target/aars,
  2. puts its classes.jar and libs/*.jar contents into target/classes (the class path of every
     later compile and test step),
  3. copies its resources, rewritten into the forms Debian's aapt (v1) reads,
  4. runs aapt once over the app's and the AARs' resources and assets: R.java for every package
     into target/generated-sources/r, and the resource table into target/resources.ap_ for
     Robolectric.
Usage: prepare_android.py <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
classes = os.path.join(target, 'classes')
work = os.path.join(target, 'aar')
gen = os.path.join(target, 'generated-sources', 'r')
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'

# Left out: resources that need a newer framework than Debian's (API 29), qualifiers v30 and up,
# and navigation graphs, a type aapt v1 does not know.
NEWER = re.compile(r'-v(3\d|[4-9]\d)$|^navigation')
MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')
PERCENT = re.compile(r'<dimen name="([^"]+)">[\d.]+%</dimen>')


def extract_jar(data, into):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.endswith('module-info.class'):
                continue
            if name.startswith('META-INF/') and not name.endswith('.kotlin_module'):
                continue
            path = os.path.join(into, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as out:
                out.write(jar.read(name))


def rewrite_values(text, macros, fractions):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = MACRO.sub('', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item name="\1" type="fraction">\2</item>', text)
    for name in fractions:
        text = text.replace('@dimen/' + name + '<', '@fraction/' + name + '<')
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
    text = text.replace('<attr name="android:lStar"/>', '')
    for name, value in macros.items():
        text = text.replace('@macro/' + name + '<', value + '<')
    return text


def rewrite_other(text, macros):
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    for name, value in macros.items():
        text = text.replace('"@macro/' + name + '"', '"' + value + '"')
    return text


def copy_res(src, dst, macros, fractions):
    for folder in sorted(os.listdir(src)):
        if NEWER.search(folder):
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if '@navigation/' in text:
                continue
            if folder.startswith('values'):
                text = rewrite_values(text, macros, fractions)
            else:
                text = rewrite_other(text, macros)
            with open(out, 'w', encoding='utf-8') as f:
                f.write(text)


def up_to_date():
    """True when the resource table is newer than every input, so nothing needs doing again."""
    table = os.path.join(target, 'resources.ap_')
    if not os.path.exists(table):
        return False
    inputs = [os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), os.path.join(target, 'aars')]
    for folder, _, files in os.walk(os.path.join(base, 'src', 'main', 'res')):
        inputs += [folder] + [os.path.join(folder, name) for name in files]
    inputs += [os.path.join(target, 'aars', name) for name in os.listdir(os.path.join(target, 'aars'))]
    return all(os.path.getmtime(path) < os.path.getmtime(table) for path in inputs)


def main():
    if up_to_date():
        return
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = [], []
    aars = sorted(os.listdir(os.path.join(target, 'aars')))
    unpacked = []
    for aar in aars:
        folder = os.path.join(work, aar[:-4])
        with zipfile.ZipFile(os.path.join(target, 'aars', aar)) as z:
            z.extractall(folder)
        unpacked.append(folder)
        if os.path.exists(os.path.join(folder, 'classes.jar')):
            extract_jar(os.path.join(folder, 'classes.jar'), classes)
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            for lib in sorted(os.listdir(libs)):
                if lib.endswith('.jar'):
                    extract_jar(os.path.join(libs, lib), classes)
        with open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package not in packages:
            packages.append(package)
    # Macros and percent dimensions (material) are defined in one AAR and used in several:
    # gather them all first.
    macros, fractions = {}, set()
    for folder in unpacked:
        values = os.path.join(folder, 'res', 'values', 'values.xml')
        if os.path.exists(values):
            with open(values, encoding='utf-8') as f:
                text = f.read()
            macros.update(dict(MACRO.findall(text)))
            fractions.update(PERCENT.findall(text))
    for name, value in list(macros.items()):
        while value.startswith('@macro/'):
            value = macros[value[len('@macro/'):]]
        macros[name] = value
    for folder in unpacked:
        res = os.path.join(folder, 'res')
        if os.path.isdir(res) and os.listdir(res):
            out = os.path.join(folder, 'res-aapt')
            copy_res(res, out, macros, fractions)
            res_dirs.append(out)
    # Assets of every AAR (e.g. libphonenumber's metadata) go into one folder for aapt's -A.
    assets = os.path.join(target, 'aar-assets')
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for folder in unpacked:
        if os.path.isdir(os.path.join(folder, 'assets')):
            shutil.copytree(os.path.join(folder, 'assets'), assets, dirs_exist_ok=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
               '-I', framework, '-S', os.path.join(base, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-A', assets, '-J', gen, '--extra-packages', ':'.join(packages),
                '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(command, check=True)
    # android:lStar (API 31) is not in Debian's framework: its styleable index reads the library's
    # own lStar attribute of the same styleable, so code that names either finds a value.
    for folder, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(folder, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            text = re.sub(r'(public static final int ColorStateListItem_lStar = (\d+);)',
                          r'\1\n    public static final int ColorStateListItem_android_lStar = \2;', text)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)


main()

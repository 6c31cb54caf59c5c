#!/usr/bin/env python3
"""Build step run by Maven (generate-sources).

Unpacks the AARs that Maven copied to <build dir>/aars, puts their classes on the class path
(<build dir>/classes), rewrites the few newer resource forms that Debian's aapt 10 can't read
(<id> tags, <macro>s, formats given to android: attributes,
fraction dimens, forward @id references, attributes newer than API 29,
resources for API levels above 29), then has aapt generate R.java for the app
and for each library package, and the resource package that Robolectric loads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

os.chdir(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[1] if len(sys.argv) > 1 else 'target'
os.makedirs(T + '/classes', exist_ok=True)
os.makedirs(T + '/generated-sources/r', exist_ok=True)

res_dirs, packages, macros, fresh = [], [], {}, set()
for aar in sorted(glob.glob(T + '/aars/*.aar')):
    d = aar[:-4]
    if not os.path.exists(d + '/removed-android-attrs'):
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        open(d + '/removed-android-attrs', 'w').close()
        fresh.add(d + '/res')
        for jar in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(T + '/classes', [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    for v in glob.glob(d + '/res/*-v[0-9]*'):
        if int(re.search(r'-v(\d+)', v).group(1)) > 29:
            shutil.rmtree(v)
    if os.path.isdir(d + '/res'):
        res_dirs.append(d + '/res')
        packages.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))
        for f in glob.glob(d + '/res/values*/*.xml'):
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))


FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
android_attrs = set(re.findall(r'spec resource 0x\w+ android:attr/(\w+)', dump))


def known_in_styleables(text, removed):
    def styleable(m):
        def attr(a):
            if a.group(2) in android_attrs:
                return a.group(0)
            removed.append(m.group(1) + ' ' + a.group(2))
            return ''
        return re.sub(r'<attr (format="[^"]*" )?name="android:(\w+)"\s*/>', attr, m.group(0))
    return re.sub(r'<declare-styleable name="(\w+)"[\s\S]*?</declare-styleable>', styleable, text)


for d in res_dirs:
    if d not in fresh:
        continue
    removed = []
    for f in glob.glob(d + '/**/*.xml', recursive=True):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = known_in_styleables(new, removed)
        new = re.sub(r'<item name="android:(\w+)">[^<]*</item>',
                     lambda m: m.group(0) if m.group(1) in android_attrs else '', new)
        if '/layout' in f:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)
    open(os.path.dirname(d) + '/removed-android-attrs', 'w').write('\n'.join(removed))

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-A', 'src/main/assets', '-I', FRAMEWORK,
        '-J', T + '/generated-sources/r', '--extra-packages', ':'.join(packages), '-F', T + '/resources.ap_']
subprocess.run(cmd, check=True)

# Library code indexes its styleables by the attributes aapt 10 doesn't know: put them back into R
# with the ids that android-all (SDK 35) gives them, keeping each array sorted.
removed = {}
for f in glob.glob(T + '/aars/*/removed-android-attrs'):
    for pair in filter(None, open(f).read().split('\n')):
        s, a = pair.split()
        removed.setdefault(s, set()).add(a)
javap = subprocess.run(['javap', '-constants', '-cp', sys.argv[2], 'android.R$attr'],
                       capture_output=True, text=True, check=True).stdout
attr_ids = {m.group(1): int(m.group(2)) for m in re.finditer(r'int (\w+) = (-?\d+);', javap)}


def patch_styleable(m):
    s, ids, body = m.group(1), [int(x, 16) for x in re.findall(r'0x[0-9a-f]+', m.group(2))], m.group(3)
    fields = {n: ids[int(i)] for n, i in re.findall(r'public static final int (\w+) = (\d+);', body)}
    fields.update({s + '_android_' + a: attr_ids[a] for a in removed[s] if a in attr_ids})
    order = sorted(set(fields.values()))
    return ('public static final int[] %s = {%s};\n' % (s, ', '.join('0x%08x' % i for i in order))
            + ''.join('        public static final int %s = %d;\n' % (n, order.index(i)) for n, i in fields.items()))


pattern = r'public static final int\[\] (%s) = \{([^}]*)\};([\s\S]*?)(?=public static final int\[\]|\n    }\n)'
for f in glob.glob(T + '/generated-sources/r/**/R.java', recursive=True):
    text = open(f).read()
    text = re.sub(pattern % '|'.join(removed), patch_styleable, text)
    open(f, 'w').write(text)

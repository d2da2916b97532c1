"""Rewrites an AAR's res/ folder into the form that Debian's aapt (version 1) reads: called by build/prepare.sh.
- drops folders for Android 11 (API 30) and later, and each use of a framework attribute that aapt's
  framework (Android 10) lacks (the list of those it has is the second argument); an <attr> naming one becomes an
  own attribute android_<name>, so the R field that the library reads (ColorStateListItem_android_lStar) exists;
- <id name="x"/> becomes <item name="x" type="id"/>;
- <macro> values (an aapt2 feature) are put in place of their @macro/ references;
- an attribute named twice in one declare-styleable is kept once;
- an android: attribute in a declare-styleable gets no format of its own;
- a layout may name an id before the view that declares it;
- a dimen given as a fraction is written as an item of fraction format.
"""
import os, re, shutil, sys

res = sys.argv[1]
known = set(open(sys.argv[2]).read().split())
for d in os.listdir(res):
    m = re.search(r'-v(\d+)', d)
    if m and int(m.group(1)) >= 30:
        shutil.rmtree(os.path.join(res, d))
files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
macros = {}
texts = {}
for f in files:
    t = open(f, encoding='utf-8').read()
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t):
        macros[name] = value
    texts[f] = t
for f, t in texts.items():
    o = t
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', t)
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    unknown = lambda a: a not in known
    t = re.sub(r'\s*android:([A-Za-z0-9_]+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), t)
    # a styleable keeps its slot for such an attribute under an own name, so the library's compiled
    # R.styleable.X_android_y still exists; no resource sets it
    t = re.sub(r'<attr [^>]*?name="android:([A-Za-z0-9_]+)"[^>]*?/>', lambda m: '<attr name="android_%s" format="string"/>' % m.group(1) if unknown(m.group(1)) else m.group(0), t)
    t = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)">[^<]*</item>', lambda m: '' if unknown(m.group(1)) else m.group(0), t)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
    t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    if os.path.basename(os.path.dirname(f)).startswith('layout'):
        t = t.replace('"@id/', '"@+id/')
    def dedupe(m):
        seen = set()
        def one(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'\s*<attr [^>]*?name="([^"]+)"[^>]*?(/>|>.*?</attr>)', one, m.group(0), flags=re.S)
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
    if t != o:
        open(f, 'w', encoding='utf-8').write(t)

#!/usr/bin/env python3
"""ElraVia's Android build step, run by Maven before compiling (pom.xml, exec-maven-plugin).

Maven puts no AAR on a class path and has no resource compiler, so this step:
1. unpacks the AARs that Maven resolved (target/aars.txt) and adds their classes to target/classes;
2. readies their res/ for Debian's aapt (v1): it reads no <macro> and no folder qualified above v29;
3. packs src/main/res with the libraries' res into target/resources.ap_ and makes R for the app and for
   each library package (aapt against Debian's framework-res.apk);
4. lays out the sources that are built under target/sources: src/main/java less the excluded files
   (pom.xml, build.excludes), stubs/java and aapt's R;
5. writes com/android/tools/test_config.properties, where Robolectric finds the resources apk.

Usage: android.py TARGET_DIR EXCLUDES (comma-separated paths below src/main/java)
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "app.elravia.elravia"

target = os.path.abspath(sys.argv[1])
excludes = {e.strip() for e in sys.argv[2].split(",") if e.strip()}
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
classes = os.path.join(target, "classes")
aar_dir = os.path.join(target, "aar")


def unpack_aars():
    """Unpacks each AAR once; returns [(unpacked dir, library package)]."""
    with open(os.path.join(target, "aars.txt")) as f:
        aars = [p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar")]
    libs = []
    known = framework_attrs()
    for aar in sorted(aars):
        out = os.path.join(aar_dir, os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libdir = os.path.join(out, "libs")
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
            for jar in jars:
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        for name in z.namelist():
                            if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                                z.extract(name, classes)
            prepare_res(out, known)
        with open(os.path.join(out, "AndroidManifest.xml")) as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        libs.append((out, package))
    return libs


def framework_attrs():
    """The attrs that Debian's framework-res.apk (API 29) defines."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", dump))


def prepare_res(out, known):
    """Copies res/ to res-v1/ without folders above v29, with every @macro/ reference expanded."""
    src, dst = os.path.join(out, "res"), os.path.join(out, "res-v1")
    if not os.path.isdir(src):
        return
    for folder in os.listdir(src):
        level = re.search(r"-v(\d+)$", folder)
        if level and int(level.group(1)) > 29:
            continue
        shutil.copytree(os.path.join(src, folder), os.path.join(dst, folder))
    macro = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
    files = [os.path.join(d, n) for d, _, ns in os.walk(dst) for n in ns if n.endswith(".xml")]
    macros = {}
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        macros.update((m.group(1), m.group(2).strip()) for m in macro.finditer(text))
        # aapt v1 reads no fraction written as a <dimen>, no framework attr newer than API 29 in a
        # styleable (a local attr of the same field name stands in, so the library's R keeps the
        # index it reads), no <id> tag and no format on a framework attr in a styleable
        fixed = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        fixed = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in known
                       else '<attr name="android_%s" format="float"/>' % m.group(1), fixed)
        fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:',
                       re.sub(r"<id name=", '<item type="id" name=', macro.sub("", fixed)))
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)
    # Ids that a layout names before the layout that declares them: declared up front from R.txt
    with open(os.path.join(out, "R.txt")) as f:
        ids = set(re.findall(r"^int id (\w+) ", f.read(), re.M))
    for path in files:
        with open(path, encoding="utf-8") as f:
            ids -= set(re.findall(r'<item (?=[^>]*type="id")[^>]*name="(\w+)"', f.read()))
    os.makedirs(os.path.join(dst, "values"), exist_ok=True)
    with open(os.path.join(dst, "values", "aar_ids.xml"), "w") as f:
        f.write("<resources>%s</resources>\n" % "".join('<item type="id" name="%s"/>' % i for i in sorted(ids)))
    if not macros:
        return
    ref = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        expanded = text
        while "@macro/" in expanded:
            expanded = ref.sub(lambda m: macros[m.group(1)], expanded)
        if expanded != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(expanded)


def package_resources(libs):
    """Runs aapt; R for the app and each library package goes to target/r."""
    r_dir = os.path.join(target, "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-F", os.path.join(target, "resources.ap_"), "-m", "-J", r_dir,
           "-S", os.path.join(root, "src/main/res")]
    packages = []
    for out, package in libs:
        res = os.path.join(out, "res-v1")
        if os.path.isdir(res):
            cmd += ["-S", res]
        if package != PACKAGE and package not in packages and os.path.isdir(res):
            packages.append(package)
    cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    return r_dir


def link_sources(r_dir):
    """Links every built source file under target/sources."""
    sources = os.path.join(target, "sources")
    shutil.rmtree(sources, ignore_errors=True)
    trees = [(os.path.join(root, "src/main/java"), excludes), (os.path.join(root, "stubs/java"), set()),
             (r_dir, set())]
    for tree, skip in trees:
        for d, _, names in os.walk(tree):
            for n in names:
                rel = os.path.relpath(os.path.join(d, n), tree)
                if rel in skip:
                    continue
                os.makedirs(os.path.join(sources, os.path.dirname(rel)), exist_ok=True)
                os.symlink(os.path.join(d, n), os.path.join(sources, rel))


def write_test_config():
    config = os.path.join(classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src/main/AndroidManifest.xml"))
        f.write("android_custom_package=%s\n" % PACKAGE)


link_sources(package_resources(unpack_aars()))
write_test_config()

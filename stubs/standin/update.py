"""Stand-in for update.garnoza.com, the app's update server (see server.py): /shervintv/update.json is the
update manifest the app reads (versionCode, versionName, url, sha256, mandatory) and /shervintv/shervintv-N.apk
the APK it names. The published release is RELEASE, the version the app itself has, so by default nothing is
offered. Each APK is built on first use with aapt and signed with jarsigner by the stand-in's own key (server.py's
--cert / --key), and the manifest carries that file's real SHA-256.
Tests change the release through update-release.json beside the certificate, read on every request: its keys
replace RELEASE's (e.g. a higher "versionCode", "mandatory": true, a wrong "sha256"), and "delay" holds the APK
answer that many seconds.
"""
import hashlib
import json
import os
import subprocess
import sys
import threading
import time

RELEASE = {'package': 'com.garnoza.shervintv', 'versionCode': 1, 'versionName': '1.0', 'mandatory': False}
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
CERT, KEY = (os.path.abspath(sys.argv[sys.argv.index(flag) + 1]) if flag in sys.argv else flag for flag in ('--cert', '--key'))
DIR = os.path.dirname(CERT)
APKS = {}
BUILDING = threading.Lock()


def apk(release):
    """The release as an installable archive: a manifest of its package and version, signed like a release."""
    version = (release['versionCode'], release['versionName'])
    with BUILDING:
        if version not in APKS:
            work = os.path.join(DIR, 'update-apk')
            os.makedirs(work, exist_ok=True)
            manifest, keystore, out = (os.path.join(work, name) for name in ('AndroidManifest.xml', 'release.p12', 'release.apk'))
            with open(manifest, 'w') as file:
                file.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="{package}" '
                           'android:versionCode="{versionCode}" android:versionName="{versionName}"><application/></manifest>'
                           .format(**release))
            for command in (['aapt', 'package', '-f', '-M', manifest, '-I', FRAMEWORK, '-F', out],
                            ['openssl', 'pkcs12', '-export', '-in', CERT, '-inkey', KEY, '-name', 'release', '-passout', 'pass:standin', '-out', keystore],
                            ['jarsigner', '-keystore', keystore, '-storetype', 'PKCS12', '-storepass', 'standin', out, 'release']):
                subprocess.run(command, check=True, capture_output=True)
            with open(out, 'rb') as file:
                APKS[version] = file.read()
    return APKS[version]


def handle(req):
    path = os.path.join(DIR, 'update-release.json')
    release = dict(RELEASE, **(json.load(open(path)) if os.path.isfile(path) else {}))
    apk_path = f"/shervintv/shervintv-{release['versionCode']}.apk"
    if req.path == '/shervintv/update.json':
        manifest = {'versionCode': release['versionCode'], 'versionName': release['versionName'],
                    'url': f'https://update.garnoza.com{apk_path}', 'mandatory': release['mandatory'],
                    'sha256': release.get('sha256') or hashlib.sha256(apk(release)).hexdigest()}
        return 200, 'application/json', json.dumps(manifest).encode()
    if req.path == apk_path:
        time.sleep(release.get('delay', 0))
        return 200, 'application/vnd.android.package-archive', apk(release)
    return None

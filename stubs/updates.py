"""Stand-in (not part of the program) for the update host: a patch manifest listing one small jar,
its signature file, the jar, and a placeholder installer for the app release in the config. The
program checks the manifest's Ed25519 signature against its maker's key; no such key is made here, so
the signature served (all zero bytes) is refused and no patch is ever taken from this stand-in."""
import base64
import hashlib
import json
import os
import zipfile

TYPES = {".json": "application/json", ".sig": "text/plain", ".jar": "application/java-archive"}


def make(folder, app):
    """Writes the served files for release app {version, build, minBuild, notes}; returns the
    installer's name, md5 and size."""
    os.makedirs(folder, exist_ok=True)
    jar = os.path.join(folder, "app.jar")
    with zipfile.ZipFile(jar, "w") as z:
        z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n")
        z.writestr("patch.txt", "patch build %d\n" % app["build"])
    with open(jar, "rb") as f:
        sha = hashlib.sha256(f.read()).hexdigest()
    manifest = {"build": app["build"], "version": app["version"], "minBuild": app.get("minBuild", 0),
                "notes": app.get("notes", ""), "classpath": ["app.jar"],
                "jars": {"app.jar": {"sha256": sha, "size": os.path.getsize(jar)}},
                "cfg": "", "runtimeHash": "", "resourcesHash": ""}
    with open(os.path.join(folder, "manifest.json"), "w") as f:
        json.dump(manifest, f, indent=1)
    with open(os.path.join(folder, "manifest.json.sig"), "w") as f:
        f.write(base64.b64encode(bytes(64)).decode() + "\n")
    name = "installer-%s.exe" % app["version"]
    data = ("placeholder installer %s\n" % app["version"]).encode() * 1024
    with open(os.path.join(folder, name), "wb") as f:
        f.write(data)
    return name, hashlib.md5(data).hexdigest(), len(data)


class Updates:
    """Serves the folder's files by their last path segment, under whatever base path the run sets."""

    def __init__(self, folder):
        self.folder = folder

    def get(self, h, path, q):
        name = path.rsplit("/", 1)[-1]
        p = os.path.join(self.folder, name)
        if not name or not os.path.isfile(p):
            return h.json({"error": "not found"}, 404)
        h.file(p, TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))

    def post(self, h, path, q):
        h.json({"error": "not found"}, 404)

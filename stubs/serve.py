#!/usr/bin/env python3
"""Starts every stand-in of stubs/ (none is part of the program) on this machine and prints their URLs
and the -D settings that point the program at them:
  provider  the IPTV provider replacement (provider.py)
  backend   the backend and device API stand-in (backend.py), also the phone's page /tv/<appId>
  update    the update stand-in (updates.py)
Usage: python3 stubs/serve.py --accounts FILE [--port 8701 | --port 0] [--catalog F] [--config F]
       [--state DIR] [--release-build N] [--clip-seconds S]
--port P takes P, P+1, P+2; 0 takes free ports. Stops on Ctrl-C or SIGTERM."""
import argparse
import json
import os
import signal
import sys
import tempfile
import threading

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import backend  # noqa: E402
import provider  # noqa: E402
import updates  # noqa: E402
from web import Accounts, serve  # noqa: E402

here = os.path.dirname(os.path.abspath(__file__))
ap = argparse.ArgumentParser(description="Starts the stand-ins of stubs/.")
ap.add_argument("--accounts", required=True, help="JSON list of {username, password, plan, screens, expires, trial}")
ap.add_argument("--catalog", default=os.path.join(here, "catalog.json"))
ap.add_argument("--config", default=os.path.join(here, "config.json"))
ap.add_argument("--port", type=int, default=8701)
ap.add_argument("--state", help="folder for the clips, update files, crash and usage reports (default: a new temp folder)")
ap.add_argument("--release-build", type=int, help="the build of the release the config and the patch manifest offer")
ap.add_argument("--clip-seconds", type=int, default=10)
ap.add_argument("--sync-limit", type=int, default=256 * 1024, help="largest sync post in bytes; past it 413")
args = ap.parse_args()

state = args.state or tempfile.mkdtemp(prefix="stubs-")
os.makedirs(state, exist_ok=True)
with open(args.config, encoding="utf-8") as f:
    config = json.load(f)
if args.release_build:
    config["app"].update(build=args.release_build, version="1.0.%d" % args.release_build)
accounts = Accounts(args.accounts)
catalog = provider.Catalog(args.catalog)


def port(n):
    return 0 if args.port == 0 else args.port + n


prov = serve(provider.Provider(catalog, accounts, provider.make_clips(state, args.clip_seconds)), port(0))
upd = serve(updates.Updates(os.path.join(state, "updates")), port(2))
prov_url = "http://127.0.0.1:%d" % prov.server_address[1]
upd_url = "http://127.0.0.1:%d" % upd.server_address[1]
name, md5, size = updates.make(os.path.join(state, "updates"), config["app"])
config["app"].update(url="%s/app/%s" % (upd_url, name), md5=md5, size=size)
back = serve(backend.Backend(catalog, accounts, config, prov_url, state, args.sync_limit), port(1))
back_url = "http://127.0.0.1:%d" % back.server_address[1]
for s in (prov, back, upd):
    threading.Thread(target=s.serve_forever, daemon=True).start()
print("provider", prov_url)
print("backend", back_url)
print("update", upd_url)
print("phone page %s/tv" % back_url)
print("state", state)
print("settings -Dsp.api=%s/api/app/ -Dsp.site=%s -Dsp.updateBase=%s/app/" % (back_url, back_url, upd_url))
print("ready", flush=True)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
try:
    threading.Event().wait()
except KeyboardInterrupt:
    pass

"""Plain stand-in (not part of the program) for the app's backend (config, sign-in, account, renewal,
guide, crash, report under /api/app/) and its device API (device/hello, device/wait, playing, sync,
and the phone's /tv/<appId> page). Sign-in, billing and licence services are not rebuilt: login answers
from the accounts file, activate always refuses (an app code is a licence key), renew leaves every order
unpaid, and the guide file is built from the provider's catalog."""
import datetime
import gzip
import json
import os
import secrets
import threading
import time
from html import escape
from urllib.parse import parse_qs

BEAT_LIFE = 90  # seconds a playing device holds its screen without a beat (it beats every 30 s)
FORM = ("<h3>Sign in the TV</h3><form method=post action=/tv%s>%s<p><input name=username placeholder=User>"
        "<p><input name=password type=password placeholder=Password><p><button>Sign in</button></form>")


class Backend:
    def __init__(self, catalog, accounts, config, provider_url, state_dir, sync_limit):
        self.accounts, self.config, self.provider_url = accounts, config, provider_url
        self.state_dir, self.sync_limit = state_dir, sync_limit
        self.made = int(time.time())
        self.guide = gzip.compress(catalog.guide_tsv(self.made).encode(), mtime=0)
        self.tokens, self.devices, self.plays, self.syncs, self.orders = {}, {}, {}, {}, {}
        # Tokens outlive a restart of the stand-in, as the real backend's do.
        self.token_file = os.path.join(state_dir, "tokens.json")
        if os.path.isfile(self.token_file):
            self.tokens = json.load(open(self.token_file))
        self.reports = 0
        self.lock = threading.Lock()

    # -- routing --

    def get(self, h, path, q):
        with self.lock:
            self.route(h, path, q, None)

    def post(self, h, path, q):
        raw = h.body()
        with self.lock:
            self.route(h, path, q, raw)

    def route(self, h, path, q, raw):
        if path.startswith("/tv"):
            return self.phone(h, path[3:].strip("/"), raw)
        if path == "/files/guide.tsv.gz":
            return h.send(200, self.guide, "application/gzip")
        if path.startswith("/pay/"):
            o = self.orders.get(path[5:])
            return h.html("Order %s: %s, unpaid. Payments are not taken here." % (escape(path[5:]), escape(o["plan"]))
                          if o else "No such order.", 200 if o else 404)
        if not path.startswith("/api/app/"):
            return h.json({"ok": False, "error": "not found"}, 404)
        name = path[9:]
        if raw is not None and len(raw) > self.sync_limit and name == "sync":
            return h.json({"ok": False, "error": "too big"}, 413)
        try:
            body = json.loads(raw or b"{}") if raw is not None else {}
        except ValueError:
            body = {}
        fn = getattr(self, "api_" + name.replace("/", "_"), None)
        if fn is None:
            return h.json({"ok": False, "error": "not found"}, 404)
        r = fn(h, body if isinstance(body, dict) else {}, q)
        code = r.pop("_code", 200) if isinstance(r, dict) else 200
        h.json(r, code)

    @staticmethod
    def refuse(code, error, **kw):
        return dict(ok=False, error=error, _code=code, **kw)

    def user(self, h, body=None):
        """The account of the bearer token (or of a token in the body), or None."""
        name = self.tokens.get(h.bearer() or (body or {}).get("token"))
        return self.accounts.all().get(name) if name else None

    def account(self, a):
        exp = a.get("expires") or ""
        days = (datetime.date.fromisoformat(exp) - datetime.date.today()).days if exp else None
        return {"account": a["username"], "plan": a.get("plan", "Standard"), "screens": a.get("screens", 1),
                "expires": exp, "daysLeft": days, "trial": bool(a.get("trial")), "lineNo": 1,
                "line": {"username": a["username"], "password": a["password"], "server": self.provider_url},
                "renew": {"plans": self.config.get("plans", [])}}

    def sign_in(self, a):
        token = secrets.token_hex(24)
        self.tokens[token] = a["username"]
        with open(self.token_file, "w") as f:
            json.dump(self.tokens, f)
        return {"token": token, "account": self.account(a)}

    # -- backend --

    def api_config(self, h, body, q):
        c = {k: v for k, v in self.config.items() if k not in ("plans", "_about")}
        c["servers"] = {"main": self.provider_url, "backup": self.provider_url.replace("127.0.0.1", "localhost"),
                        "vpn": self.provider_url}
        return c

    def api_activate(self, h, body, q):
        return self.refuse(403, "This app code is not valid.")

    def api_login(self, h, body, q):
        a = self.accounts.check(str(body.get("username", "")), str(body.get("password", "")))
        return self.sign_in(a) if a else self.refuse(401, "Wrong user name or password.")

    def api_account(self, h, body, q):
        a = self.user(h)
        return {"account": self.account(a)} if a else self.refuse(401, "Please sign in again.", signedOut=True)

    def api_renew(self, h, body, q):
        a = self.user(h)
        if a is None:
            return self.refuse(401, "Please sign in again.", signedOut=True)
        plan = next((p for p in self.config.get("plans", []) if p["id"] == body.get("planId")), None)
        if plan is None:
            return self.refuse(400, "No such plan.")
        oid = secrets.token_hex(6)
        self.orders[oid] = {"user": a["username"], "plan": plan["label"], "paid": False}
        return {"orderId": oid, "plan": plan["label"], "total": plan["total"],
                "payUrl": "%s/pay/%s" % (h.base(), oid), "manual": False}

    def api_guide(self, h, body, q):
        if self.user(h) is None:
            return self.refuse(401, "Please sign in again.", signedOut=True)
        return {"made": self.made, "url": h.base() + "/files/guide.tsv.gz"}

    def keep(self, name, body):
        with open(os.path.join(self.state_dir, name), "a", encoding="utf-8") as f:
            f.write(json.dumps(body) + "\n")

    def api_crash(self, h, body, q):
        self.keep("crashes.jsonl", body)
        return {"ok": True}

    def api_report(self, h, body, q):
        self.keep("reports.jsonl", body)
        self.reports += 1
        return {"id": self.reports}

    # -- device API --

    def api_device_hello(self, h, body, q):
        key = str(body.get("key", ""))
        if len(key) != 64 or any(c not in "0123456789abcdef" for c in key.lower()):
            return self.refuse(400, "bad key")
        d = self.devices.get(key)
        if d is None:
            used = {x["appId"] for x in self.devices.values()}
            app_id = next(i for i in ("%06d" % secrets.randbelow(10 ** 6) for _ in iter(int, 1)) if i not in used)
            d = self.devices[key] = {"appId": app_id, "signed": None}
        d.update(model=str(body.get("model", "")), platform=str(body.get("platform", "")), app=str(body.get("app", "")))
        return {"appId": d["appId"]}

    def api_device_wait(self, h, body, q):
        d = self.devices.get(str(body.get("key", "")))
        if d is None:
            return self.refuse(404, "unknown device")
        if d["signed"] is None:
            return {"state": "waiting"}
        a, d["signed"] = d["signed"], None
        return dict(state="signed", **self.sign_in(a))

    def api_playing(self, h, body, q):
        a = self.user(h, body)
        if a is None:
            return self.refuse(401, "Please sign in again.", signedOut=True)
        key, now = str(body.get("key", "")), time.time()
        live = [x for x in self.plays.get(a["username"], []) if now - x["at"] < BEAT_LIFE]  # newest start first
        mine = next((x for x in live if x["key"] == key), None)
        others = [x for x in live if x is not mine]
        screens = max(1, int(a.get("screens", 1)))
        if body.get("stop"):
            self.plays[a["username"]] = others
            return {"stop": False}
        if not body.get("start") and mine is None and len(others) >= screens:
            # This device lost its screen to a newer start.
            return {"stop": True, "by": self.devices.get(others[0]["key"], {}).get("model") or "another device"}
        me = {"key": key, "what": str(body.get("what", "")), "at": now}
        if body.get("start") or mine is None:
            live = [me] + others
        else:
            live = [me if x is mine else x for x in live]
        # Past the account's screens, the oldest starts lose theirs.
        self.plays[a["username"]] = live[:screens]
        return {"stop": False}

    def api_sync(self, h, body, q):
        a = self.user(h)
        if a is None:
            return self.refuse(401, "Please sign in again.", signedOut=True)
        s = self.syncs.setdefault(a["username"], {"v": 0, "data": {"sets": {}, "progress": {}, "profiles": {}}})
        if "changes" not in body:
            if str(s["v"]) == q.get("v"):
                return {"v": s["v"], "same": True}
            return {"v": s["v"], "data": s["data"]}
        ch, d, changed = body["changes"], s["data"], False
        for name, evs in (ch.get("sets") or {}).items():
            for e in evs:
                changed |= newer(d["sets"].setdefault(name, {}), e["id"], {"on": bool(e.get("on")), "t": e.get("t", 0)})
        for p in ch.get("progress") or []:
            changed |= newer(d["progress"], p["id"], {k: v for k, v in p.items() if k != "id"})
        for p in ch.get("profiles") or []:
            changed |= newer(d["profiles"], p["id"], {k: v for k, v in p.items() if k != "id"})
        if changed:
            s["v"] += 1
        return {"v": s["v"], "data": d}

    # -- the phone's page --

    def phone(self, h, app_id, raw):
        if raw is None:
            field = "" if app_id else "<p><input name=appId placeholder='App ID'>"
            return h.html(FORM % ("/" + app_id if app_id else "", field))
        form = h.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded")
        f = {k: v[0] for k, v in parse_qs(raw.decode()).items()} if form else json.loads(raw or b"{}")
        app_id = app_id or f.get("appId", "")
        d = next((x for x in self.devices.values() if x["appId"] == app_id), None)
        a = self.accounts.check(f.get("username", ""), f.get("password", ""))
        code, text = ((404, "No TV has the App ID %s." % escape(app_id)) if d is None else
                      (401, "Wrong user name or password.") if a is None else (200, "Done: the TV signs in now."))
        if d is not None and a is not None:
            d["signed"] = a
        if form:
            return h.html(text, code)
        h.json({"ok": code == 200, "error": text} if code != 200 else {"ok": True}, code)


def newer(m, key, value):
    """Keeps value under key unless what is there has the same or a later time."""
    cur = m.get(key)
    if cur is not None and cur.get("t", 0) >= value.get("t", 0):
        return False
    m[key] = value
    return True

"""Stand-in for the IPTV provider (not part of the program): a small working Xtream-style panel.
It serves the catalog data file (stubs/catalog.json by default): player_api.php answers each action
the program sends by filtering that catalog, programmes are laid out around the current time from
each channel's programme list, film, episode and catch-up URLs play a short clip made at start with
ffmpeg's testsrc, a live channel plays that clip (MPEG-TS) looped without end at its own pace, and
logos/posters are plain one-colour PNGs. Lines are the accounts of the accounts file."""
import base64
import calendar
import json
import os
import subprocess
import threading
import time
from urllib.parse import unquote_plus

from web import png

DAY = 86400
IMAGES = {"logo": (96, 96, (40, 90, 170)), "poster": (200, 300, (200, 140, 40)),
          "backdrop": (640, 360, (30, 120, 110)), "still": (320, 180, (110, 110, 120))}
VIDEO_TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska"}


def clock(t):
    """The panel's wall clock (UTC) for epoch seconds t."""
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))


def b64(s):
    return base64.b64encode(s.encode()).decode()


class Catalog:
    def __init__(self, path, now=None):
        with open(path, encoding="utf-8") as f:
            self.data = json.load(f)
        now = int(now or time.time())
        self.channels = {c["id"]: c for c in self.data["channels"]}
        self.movies = {m["id"]: m for m in self.data["movies"]}
        self.series = {s["id"]: s for s in self.data["series"]}
        self.episodes = {e[0]: e for s in self.series.values() for eps in s["seasons"].values() for e in eps}
        # Programmes run from a midnight before the deepest archive to three days ahead, each channel
        # repeating its own programme list.
        midnight = now - now % DAY
        first = midnight - (max(c["archive_days"] for c in self.channels.values()) + 1) * DAY
        self.epg = {}
        for c in self.channels.values():
            out, t, i = [], first, 0
            while t < midnight + 3 * DAY:
                title, desc, minutes = c["programmes"][i % len(c["programmes"])]
                out.append((t, t + minutes * 60, title, desc))
                t, i = t + minutes * 60, i + 1
            self.epg[c["id"]] = out

    def guide_tsv(self, made):
        """The guide file in the program's TSV format: a header, then "=name" and start/stop/title/desc lines."""
        lines = ["# ZalriZo guide %d _ 0" % made]
        for c in self.channels.values():
            lines.append("=" + c["name"])
            lines += ["%d\t%d\t%s\t%s" % p for p in self.epg[c["id"]]]
        return "\n".join(lines) + "\n"


def make_clips(folder, seconds):
    """A short testsrc clip with a tone, once per container the URLs use."""
    out = {}
    for ext in VIDEO_TYPES:
        path = os.path.join(folder, "clip." + ext)
        extra = ["-movflags", "+faststart"] if ext == "mp4" else []
        subprocess.run(["ffmpeg", "-v", "error", "-y",
                        "-f", "lavfi", "-i", "testsrc=size=320x180:rate=25:duration=%d" % seconds,
                        "-f", "lavfi", "-i", "sine=frequency=440:duration=%d" % seconds,
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "25",
                        "-c:a", "aac", "-shortest"] + extra + [path], check=True)
        out[ext] = path
    return out


def live(h, path):
    """A live channel: the TS clip looped by ffmpeg in real time, sent until the client closes it."""
    h.send_response(200)
    h.send_header("Content-Type", VIDEO_TYPES["ts"])
    h.send_header("Connection", "close")
    h.end_headers()
    if getattr(h, "head_only", False):
        return
    ff = subprocess.Popen(["ffmpeg", "-v", "error", "-re", "-stream_loop", "-1", "-i", path,
                           "-c", "copy", "-f", "mpegts", "-"], stdout=subprocess.PIPE, stdin=subprocess.DEVNULL)
    try:
        for chunk in iter(lambda: ff.stdout.read1(65536), b""):
            h.wfile.write(chunk)
    finally:
        ff.kill()
        ff.wait()
        ff.stdout.close()


class Provider:
    def __init__(self, catalog, accounts, clips):
        self.cat, self.accounts, self.clips = catalog, accounts, clips
        self.active = {}
        self.lock = threading.Lock()

    def line(self, user, password):
        """The account for a line, or None when refused."""
        return self.accounts.check(user, password)

    def get(self, h, path, q):
        if path.endswith("/player_api.php"):
            return self.api(h, q)
        parts = path.strip("/").split("/")
        if parts[0] == "img" and len(parts) == 3 and parts[1] in IMAGES:
            return h.send(200, png(*IMAGES[parts[1]]), "image/png")
        if parts[0] in ("live", "movie", "series", "timeshift"):
            return self.stream(h, parts)
        h.json({"error": "not found"}, 404)

    post = get

    # -- player_api.php --

    def api(self, h, q):
        a = self.line(q.get("username", ""), q.get("password", ""))
        if a is None:
            return h.json({"user_info": {"auth": 0}})
        action = q.get("action")
        fn = getattr(self, action, None) if action and action.startswith("get_") else None
        if action is None:
            return h.json(self.user_info(h, a))
        if fn is None:
            return h.json([])
        base = h.base()
        r = fn(q, base)
        if r is None:
            return h.json({"error": "not found"}, 404)
        h.json(r)

    def user_info(self, h, a):
        host, _, port = h.base()[7:].partition(":")
        now = int(time.time())
        exp = a.get("expires")
        exp_ts = calendar.timegm(time.strptime(exp, "%Y-%m-%d")) if exp else None
        with self.lock:
            active = self.active.get(a["username"], 0)
        return {"user_info": {"username": a["username"], "password": a["password"], "auth": 1,
                              "status": "Expired" if exp_ts and exp_ts < now else "Active",
                              "exp_date": str(exp_ts) if exp_ts else None,
                              "is_trial": "1" if a.get("trial") else "0", "active_cons": str(active),
                              "max_connections": str(a.get("screens", 1)),
                              "allowed_output_formats": ["ts"]},
                "server_info": {"url": host, "port": port, "server_protocol": "http", "timezone": "UTC",
                                "timestamp_now": now, "time_now": clock(now)}}

    @staticmethod
    def cats(items):
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in items]

    @staticmethod
    def only(items, q):
        return [i for i in items if q.get("category_id") in (None, "", i["cat"])]

    def get_live_categories(self, q, base):
        return self.cats(self.cat.data["live_categories"])

    def get_vod_categories(self, q, base):
        return self.cats(self.cat.data["vod_categories"])

    def get_series_categories(self, q, base):
        return self.cats(self.cat.data["series_categories"])

    def get_live_streams(self, q, base):
        return [{"num": c["num"], "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                 "stream_icon": "%s/img/logo/%d.png" % (base, c["id"]), "epg_channel_id": str(c["id"]),
                 "category_id": c["cat"], "tv_archive": 1 if c["archive_days"] else 0,
                 "tv_archive_duration": c["archive_days"]} for c in self.only(self.cat.data["channels"], q)]

    def get_vod_streams(self, q, base):
        now = int(time.time())
        return [{"num": n + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                 "stream_icon": "%s/img/poster/%d.png" % (base, m["id"]), "rating": m["rating"],
                 "added": str(now - m["added_days_ago"] * DAY), "category_id": m["cat"],
                 "container_extension": m["ext"]} for n, m in enumerate(self.only(self.cat.data["movies"], q))]

    def get_series(self, q, base):
        now = int(time.time())
        return [{"num": n + 1, "name": s["name"], "series_id": s["id"],
                 "cover": "%s/img/poster/%d.png" % (base, s["id"]), "plot": s["plot"], "cast": s["cast"],
                 "director": s["director"], "genre": s["genre"], "releaseDate": s["released"],
                 "last_modified": str(now - s["modified_days_ago"] * DAY), "rating": s["rating"],
                 "category_id": s["cat"]} for n, s in enumerate(self.only(self.cat.data["series"], q))]

    def get_vod_info(self, q, base):
        m = self.cat.movies.get(int(q.get("vod_id", "0") or 0))
        if m is None:
            return None
        return {"info": {"name": m["name"], "plot": m["plot"], "genre": m["genre"], "releasedate": m["released"],
                         "duration": m["duration"], "cast": m["cast"], "director": m["director"],
                         "movie_image": "%s/img/poster/%d.png" % (base, m["id"]),
                         "backdrop_path": ["%s/img/backdrop/%d.png" % (base, m["id"])],
                         "youtube_trailer": "", "rating": m["rating"]},
                "movie_data": {"stream_id": m["id"], "name": m["name"], "category_id": m["cat"],
                               "container_extension": m["ext"]}}

    def get_series_info(self, q, base):
        s = self.cat.series.get(int(q.get("series_id", "0") or 0))
        if s is None:
            return None
        eps = {n: [{"id": e[0], "episode_num": i + 1, "title": e[1], "container_extension": e[4], "season": int(n),
                    "info": {"plot": e[2], "duration": e[3], "movie_image": "%s/img/still/%s.png" % (base, e[0])}}
                   for i, e in enumerate(lst)] for n, lst in s["seasons"].items()}
        return {"seasons": [{"season_number": int(n), "name": "Season " + n, "episode_count": len(e)}
                            for n, e in s["seasons"].items()],
                "info": {"name": s["name"], "plot": s["plot"], "cover": "%s/img/poster/%d.png" % (base, s["id"]),
                         "backdrop_path": ["%s/img/backdrop/%d.png" % (base, s["id"])], "genre": s["genre"],
                         "releaseDate": s["released"], "cast": s["cast"], "director": s["director"],
                         "youtube_trailer": "", "rating": s["rating"]},
                "episodes": eps}

    def listing(self, cid, p, now, days):
        start, stop, title, desc = p
        return {"epg_id": str(cid), "title": b64(title), "description": b64(desc), "lang": "en",
                "start": clock(start), "end": clock(stop), "start_timestamp": str(start),
                "stop_timestamp": str(stop), "channel_id": str(cid),
                "now_playing": 1 if start <= now < stop else 0,
                "has_archive": 1 if days and stop <= now and start >= now - days * DAY else 0}

    def get_short_epg(self, q, base):
        c = self.cat.channels.get(int(q.get("stream_id", "0") or 0))
        if c is None:
            return {"epg_listings": []}
        now = int(time.time())
        coming = [p for p in self.cat.epg[c["id"]] if p[1] > now][:int(q.get("limit") or 4)]
        return {"epg_listings": [self.listing(c["id"], p, now, 0) for p in coming]}

    def get_simple_data_table(self, q, base):
        c = self.cat.channels.get(int(q.get("stream_id", "0") or 0))
        if c is None:
            return {"epg_listings": []}
        now = int(time.time())
        return {"epg_listings": [self.listing(c["id"], p, now, c["archive_days"]) for p in self.cat.epg[c["id"]]]}

    # -- streams --

    def stream(self, h, parts):
        kind = parts[0]
        if len(parts) != (6 if kind == "timeshift" else 4):
            return h.json({"error": "not found"}, 404)
        a = self.line(unquote_plus(parts[1]), unquote_plus(parts[2]))
        if a is None:
            return h.json({"error": "wrong user or password"}, 401)
        exp = a.get("expires")
        if exp and exp < time.strftime("%Y-%m-%d", time.gmtime()):
            return h.json({"error": "line expired"}, 403)
        name, _, ext = parts[-1].partition(".")
        if not self.known(kind, name, parts):
            return h.json({"error": "no such stream"}, 404)
        path = self.clips.get(ext if ext in self.clips else "mp4")
        with self.lock:
            self.active[a["username"]] = self.active.get(a["username"], 0) + 1
        try:
            if kind == "live":
                live(h, self.clips["ts"])
            else:
                h.file(path, VIDEO_TYPES.get(ext, "video/mp4"))
        finally:
            with self.lock:
                self.active[a["username"]] -= 1

    def known(self, kind, name, parts):
        if kind == "series":
            return name in self.cat.episodes
        if not name.isdigit():
            return False
        if kind == "movie":
            return int(name) in self.cat.movies
        c = self.cat.channels.get(int(name))
        if c is None or kind == "live":
            return c is not None
        # Catch-up: only inside the channel's archive, and only what has begun.
        try:
            start = calendar.timegm(time.strptime(parts[4], "%Y-%m-%d:%H-%M"))
        except ValueError:
            return False
        now = time.time()
        return c["archive_days"] > 0 and now - c["archive_days"] * DAY <= start <= now

"""Stand-ins' shared HTTP plumbing (part of stubs/, not of the program): a threaded server, JSON and
file replies with byte ranges, request bodies, and plain one-colour PNG placeholders."""
import json
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    app = None  # set per server: the object whose get/post(handler, path, query) answers

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self._route(self.app.get)

    def do_HEAD(self):
        self.head_only = True
        self._route(self.app.get)

    def do_POST(self):
        self._route(self.app.post)

    def _route(self, fn):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        try:
            fn(self, u.path, q)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            o = json.loads(self.body() or b"{}")
            return o if isinstance(o, dict) else {}
        except ValueError:
            return {}

    def bearer(self):
        h = self.headers.get("Authorization", "")
        return h[7:].strip() if h.startswith("Bearer ") else None

    def send(self, code, data, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if not getattr(self, "head_only", False):
            self.wfile.write(data)

    def json(self, o, code=200):
        self.send(code, json.dumps(o).encode(), "application/json")

    def html(self, text, code=200):
        self.send(code, ("<!doctype html><meta charset=utf-8><body>%s</body>" % text).encode(), "text/html; charset=utf-8")

    def file(self, path, ctype):
        """Sends a file, honouring a single "Range: bytes=a-b" so players can seek."""
        with open(path, "rb") as f:
            data = f.read()
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes=") and "," not in rng:
            a, _, b = rng[6:].partition("-")
            start = int(a) if a else max(0, len(data) - int(b))
            end = int(b) if a and b else len(data) - 1
            if start >= len(data):
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            end = min(end, len(data) - 1)
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
            data = data[start:end + 1]
        else:
            self.send_response(200)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if not getattr(self, "head_only", False):
            self.wfile.write(data)


def serve(app, port, host="127.0.0.1"):
    """A threaded server on host:port (0 = a free port) whose requests go to app.get/app.post."""
    handler = type("H", (Handler,), {"app": app})
    s = ThreadingHTTPServer((host, port), handler)
    s.daemon_threads = True
    return s


def png(w, h, rgb):
    """A plain w x h PNG in one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


class Accounts:
    """The accounts data file that the run or test writes: a JSON list of
    {username, password, plan?, screens?, expires? (YYYY-MM-DD), trial?}. Read afresh on each look-up;
    a missing file means no accounts. The provider takes the same user and password as its lines."""

    def __init__(self, path):
        self.path = path

    def all(self):
        try:
            with open(self.path, encoding="utf-8") as f:
                return {a["username"]: a for a in json.load(f) if a.get("username")}
        except (OSError, ValueError, TypeError, KeyError):
            return {}

    def check(self, user, password):
        a = self.all().get(user)
        return a if a is not None and a.get("password") == password else None

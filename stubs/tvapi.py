#!/usr/bin/env python3
"""Stand-in for the TV API (POST /tv/pair.php, GET /tv/status.php), whose server cannot be had here.
The dashboard's side is a JSON file of accounts, read again on each request; used codes, tokens and
paired devices are kept in memory.
Usage: tvapi.py ACCOUNTS.json [PORT]   (port 0, the default, takes a free one; the first line printed is the port)"""
import json, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_WRONG, WRONG_WINDOW = 5, 60.0   # wrong codes from one device within this many seconds answer 429
used, tokens, paired, wrong = set(), {}, {}, {}  # codes; token -> (account, device); account -> devices; device -> times
lock = threading.Lock()


def accounts():
    with open(sys.argv[1], encoding="utf-8") as f:
        return json.load(f)["accounts"]


def current(a):
    return {"accountType": a["type"], "accountName": a["name"], "playerUrl": a.get("playerUrl", ""),
            "settings": a["settings"]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/tv/pair.php":
            return self.answer(404, {"error": "not found"})
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        code, device = str(req.get("code", "")), str(req.get("deviceId", ""))
        with lock:
            now = time.time()
            recent = wrong[device] = [t for t in wrong.get(device, []) if now - t < WRONG_WINDOW]
            if len(recent) >= MAX_WRONG:
                return self.answer(429, {"error": "too many attempts"})
            account = next((a for a in accounts() if code in a["codes"]), None)
            if account is None:
                recent.append(now)
                return self.answer(404, {"error": "unknown code"})
            if code in used:
                return self.answer(409, {"error": "code already used"})
            devices = paired.setdefault(account["name"], set())
            active = devices - set(account["removed"])
            if device not in active and len(active) >= account["deviceLimit"]:
                return self.answer(403, {"error": "device limit reached"})
            used.add(code)
            devices.add(device)
            token = secrets.token_hex(16)
            tokens[token] = (account["name"], device)
        self.answer(200, dict(current(account), token=token))

    def do_GET(self):
        if self.path.split("?")[0] != "/tv/status.php":
            return self.answer(404, {"error": "not found"})
        token = self.headers.get("X-TV-Token") or self.headers.get("Authorization", "").removeprefix("Bearer ")
        with lock:
            name, device = tokens.get(token, (None, None))
        account = next((a for a in accounts() if a["name"] == name), None)
        if account is None:
            return self.answer(401, {"error": "unknown token"})
        if device in account["removed"]:
            return self.answer(410, {"error": "device removed"})
        self.answer(200, current(account))

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()

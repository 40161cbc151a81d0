"""Backend stand-in for Tail: a small HTTPS server on 127.0.0.1:443 that answers the two calls
Tail makes, written from Tail.java alone. It is not the real backend.

    python3 backend.py CERT KEY APP_KEY...

GET /api/v1/settings answers settings.json (beside this file, read on each request, values in
seconds). POST /api/v1/apps/APP_KEY/events answers 201 for an app key given here and prints
what the upload held, 404 for any other key, 400 for a body that is not a JSON object.
"""
import http.server
import json
import os
import re
import ssl
import sys
from collections import Counter

SETTINGS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "settings.json")
APP_KEYS = set(sys.argv[3:])


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/api/v1/settings":
            return self.answer(404, {})
        with open(SETTINGS) as settings:
            self.answer(200, json.load(settings))

    def do_POST(self):
        match = re.fullmatch(r"/api/v1/apps/([^/?]+)/events(\?.*)?", self.path)
        if not match or match.group(1) not in APP_KEYS:
            return self.answer(404, {})
        try:
            upload = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            upload = None
        if not isinstance(upload, dict):
            return self.answer(400, {})
        events = Counter(event.get("type") for event in upload.get("events", []))
        logs = [log.get("message") for log in upload.get("logs", [])]
        print("upload for %s: events %s; %d logs %s" % (match.group(1), dict(events), len(logs), logs), flush=True)
        self.answer(201, {})

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[1], sys.argv[2])
server.socket = context.wrap_socket(server.socket, server_side=True)
print("backend stand-in on https://127.0.0.1:443 for app keys %s" % sorted(APP_KEYS), flush=True)
server.serve_forever()

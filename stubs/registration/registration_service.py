#!/usr/bin/env python3
"""STAND-IN for the maker's registration service (a sign-in service that cannot be had here).

GET /register?email=E&processing=P&contact=C answers 302 with Location http://<Host>/verify when
E is a well-formed e-mail address and both flags are 1 (the user agreed), 403 when a flag is not
1, and 400 for anything else. It serves on 127.0.0.1 at the port given as its argument (8484 by
default, the port of the plug-in's default registration URLs).
"""
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

EMAIL = re.compile(r"[\w.+-]+@[\w-]+(\.[\w-]+)*\.[A-Za-z]{2,}")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/register" or not EMAIL.fullmatch(query.get("email", "")):
            status = 400
        elif query.get("processing") != "1" or query.get("contact") != "1":
            status = 403
        else:
            status = 302
        self.send_response(status)
        if status == 302:
            self.send_header("Location", "http://%s/verify" % self.headers["Host"])
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8484), Handler)
    print("Registration stand-in listening on port %d" % server.server_port, flush=True)
    server.serve_forever()

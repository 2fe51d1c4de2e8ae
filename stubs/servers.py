#!/usr/bin/env python3
# Stand-ins for the services the program reaches, none of them the real one:
# - HTTP on localhost, port argv[1] (8000 by default):
#   GET /update answers the newest release from releases.json, the nightly with nightly=true in the query;
#   GET /packages/NAME serves the file NAME from the folder argv[2] (stubs/packages by default), 404 when it is not there;
#   POST /v1/chat/completions, a chat completions API: refuses a request without the bearer key ZPE_CHAT_KEY
#   (environment, "test-key" by default) with 401, else replies with a script that prints the task of the message.
# - ZPE Lite on localhost port 9342: reads the line "/file=PATH", runs PATH through stubs/zpe with the socket as its
#   standard input and output, then closes.
import http.server
import json
import os
import socketserver
import subprocess
import sys
import threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
PACKAGES = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "packages")
KEY = os.environ.get("ZPE_CHAT_KEY", "test-key")


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        package = os.path.join(PACKAGES, os.path.basename(url.path))
        if url.path == "/update":
            with open(os.path.join(HERE, "releases.json")) as releases:
                nightly = urllib.parse.parse_qs(url.query).get("nightly") == ["true"]
                self.answer(200, json.dumps(json.load(releases)["nightly" if nightly else "release"]).encode())
        elif url.path.startswith("/packages/") and os.path.isfile(package):
            with open(package, "rb") as data:
                self.answer(200, data.read(), "application/java-archive")
        else:
            self.answer(404, b"Not found", "text/plain")

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.path != "/v1/chat/completions" or self.headers.get("Authorization") != "Bearer " + KEY:
            return self.answer(401, json.dumps({"error": {"message": "Incorrect API key provided"}}).encode())
        task = request["messages"][-1]["content"].split("The task is: ")[-1].split("For example:")[0].strip()
        code = "\n".join("print " + line for line in task.splitlines())
        reply = {"object": "chat.completion", "choices": [{"index": 0, "message": {"role": "assistant", "content": code}}]}
        self.answer(200, json.dumps(reply).encode())


class Lite(socketserver.StreamRequestHandler):
    def handle(self):
        path = self.rfile.readline().decode().strip()[len("/file="):]
        socket = self.connection.fileno()
        subprocess.run([os.path.join(HERE, "zpe"), "-r", path, "--silent"], stdin=socket, stdout=socket, stderr=subprocess.STDOUT)


socketserver.ThreadingTCPServer.allow_reuse_address = True
lite = socketserver.ThreadingTCPServer(("localhost", 9342), Lite)
threading.Thread(target=lite.serve_forever, daemon=True).start()
http.server.ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the portal's progress endpoint (PlayerActivity.PROGRESS_BASE_URL), which can't be
reached from here. It listens on 127.0.0.1 (port 8787, or the first argument), takes
POST /api/v1/progress, prints each report's Cookie and JSON body as it arrives and answers 204;
any other request gets 404. Point the app at it with -Dtortanix.progressBaseUrl=http://127.0.0.1:8787.
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class ProgressHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/v1/progress":
            return self.not_found()
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        print(f"progress  Cookie: {self.headers.get('Cookie')}  {body}", flush=True)
        self.send_response(204)
        self.end_headers()

    def not_found(self):
        self.send_error(404)

    do_GET = do_PUT = do_DELETE = do_PATCH = do_HEAD = not_found

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"progress server on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), ProgressHandler).serve_forever()

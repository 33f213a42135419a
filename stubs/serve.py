#!/usr/bin/env python3
"""Stands in for the servers celldb.example, updates.example and speed.example: serves the tree
build.py made, on 127.0.0.1 only (GET and HEAD with Content-Length), and exits after --lifetime seconds.

Usage: python3 stubs/serve.py --port 8765 --dir target/stubs-www [--lifetime 3600]
"""
import argparse
import functools
import threading
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


class QuietHandler(SimpleHTTPRequestHandler):
    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--dir", required=True)
    parser.add_argument("--lifetime", type=float, default=3600)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), functools.partial(QuietHandler, directory=args.dir))
    timer = threading.Timer(args.lifetime, server.shutdown)
    timer.daemon = True
    timer.start()
    server.serve_forever()
    server.server_close()


if __name__ == "__main__":
    main()

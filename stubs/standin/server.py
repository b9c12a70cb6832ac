"""Stand-in server for the sites the app reads: namakade.com, farsiplex.com, www.parsatv.com,
iptv-org.github.io and update.garnoza.com, which cannot be reached from here. It serves HTTPS on 443
and HTTP on 80 at one loopback address and hands each request, by its Host header, to the module of
that site in this folder (namakade.py, farsiplex.py, parsatv.py, iptvorg.py, update.py), which renders
the answer from data.json. Every request is appended as one JSON line to the file named by $STANDIN_LOG.

usage: python3 server.py --addr 127.0.0.1 --cert cert.pem --key key.pem [--https-port 443] [--http-port 80]
"""
import argparse
import importlib
import json
import os
import ssl
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

SITES = {'namakade.com': 'namakade', 'farsiplex.com': 'farsiplex', 'www.parsatv.com': 'parsatv',
         'parsatv.com': 'parsatv', 'iptv-org.github.io': 'iptvorg', 'update.garnoza.com': 'update'}
MODULES = {}
for host, name in SITES.items():
    try:
        MODULES[host] = importlib.import_module(name)
    except ModuleNotFoundError as error:
        if error.name != name:
            raise
LOG_LOCK = threading.Lock()


class Req:
    """What a site module sees of a request: method, path (no query), query, form, headers, host, body."""

    def __init__(self, handler, body):
        url = urlsplit(handler.path)
        self.method = handler.command
        self.path = url.path
        self.query = parse_qs(url.query)
        self.headers = handler.headers
        self.host = (handler.headers.get('Host') or '').split(':')[0].lower()
        self.body = body
        kind = handler.headers.get('Content-Type') or ''
        self.form = parse_qs(body.decode('utf-8', 'replace')) if 'urlencoded' in kind else {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def answer(self):
        length = int(self.headers.get('Content-Length') or 0)
        req = Req(self, self.rfile.read(length) if length else b'')
        log = os.environ.get('STANDIN_LOG')
        if log:
            line = json.dumps({'method': req.method, 'host': req.host, 'path': req.path, 'query': urlsplit(self.path).query,
                               'headers': dict(self.headers.items()), 'form': req.form})
            with LOG_LOCK, open(log, 'a', encoding='utf-8') as out:
                out.write(line + '\n')
        module = MODULES.get(req.host)
        try:
            result = module.handle(req) if module else None
        except Exception:
            traceback.print_exc()
            result = (500, 'text/plain', b'stand-in error')
        status, kind, body = result or (404, 'text/html', b'<html><body>Not found</body></html>')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    do_GET = do_POST = do_HEAD = answer


def main():
    options = argparse.ArgumentParser()
    options.add_argument('--addr', default='127.0.0.1')
    options.add_argument('--cert', required=True)
    options.add_argument('--key', required=True)
    options.add_argument('--https-port', type=int, default=443)
    options.add_argument('--http-port', type=int, default=80)
    args = options.parse_args()
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer.allow_reuse_address = True
    secure = ThreadingHTTPServer((args.addr, args.https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    # The handshake runs in the request's own thread, so a silent client cannot hold up accept().
    secure.socket = context.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    plain = ThreadingHTTPServer((args.addr, args.http_port), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print(f'stand-in serving on {args.addr}:{args.https_port} and :{args.http_port}', flush=True)
    secure.serve_forever()


if __name__ == '__main__':
    main()

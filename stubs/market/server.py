#!/usr/bin/env python3
"""Stand-in for the marketplace server that the app reaches through Tor.

A small HTTP server on loopback with its state in memory: accounts and sessions (session cookie
and XSRF-TOKEN cookie, checked on every POST, PUT and DELETE), roles, the app's UI config, badges
and release descriptor. Each area of the app adds the endpoints its jobs call, with the paths,
methods and JSON fields that the app's API classes and DTOs define.

    python3 stubs/market/server.py [--port 8404]      (or M404_MARKET_PORT)

POST /__reset empties the state (tests start from a fresh server with it).
"""
import argparse, hashlib, json, os, re, secrets, threading
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROUTES = []


def route(method, pattern):
    def add(fn):
        ROUTES.append((method, re.compile(pattern + r'$'), fn))
        return fn
    return add


class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


class State:
    """Everything the server knows; one lock guards it."""

    def __init__(self):
        self.lock = threading.RLock()
        self.users = {}        # username -> user dict
        self.sessions = {}     # session id -> {'user': username or None, 'xsrf': token}
        self.next_id = 1
        # The release the server publishes; a stand-in has no signed build, so its signature is
        # not the maker's and the app refuses it.
        self.release = {'version_code': int(os.environ.get('M404_RELEASE_CODE', '1')),
                        'version_name': os.environ.get('M404_RELEASE_NAME', '1.0'),
                        'apk': b'stand-in release'}

    def new_id(self):
        self.next_id += 1
        return str(self.next_id - 1)


STATE = State()


class Request:
    def __init__(self, handler, method, path, query, body, params):
        self.handler, self.method, self.path, self.query, self.params = handler, method, path, query, params
        self.raw = body
        self.cookies = SimpleCookie(handler.headers.get('Cookie', ''))
        self.out_cookies = {}
        self.headers = {}
        sid = self.cookies['m404_session'].value if 'm404_session' in self.cookies else None
        with STATE.lock:
            if sid not in STATE.sessions:
                sid = secrets.token_urlsafe(24)
                STATE.sessions[sid] = {'user': None, 'xsrf': secrets.token_urlsafe(24)}
                self.out_cookies['m404_session'] = sid
                self.out_cookies['XSRF-TOKEN'] = STATE.sessions[sid]['xsrf']
        self.sid = sid

    @property
    def session(self):
        return STATE.sessions[self.sid]

    def json(self):
        try:
            return json.loads(self.raw or b'{}')
        except ValueError:
            raise HttpError(400, 'Invalid JSON')

    def arg(self, name, default=None):
        return self.query.get(name, [default])[0]

    def user(self):
        """The signed-in user, or a 401."""
        name = self.session['user']
        if name is None or name not in STATE.users:
            raise HttpError(401, 'Unauthenticated.')
        return STATE.users[name]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        if os.environ.get('M404_MARKET_LOG'):
            super().log_message(fmt, *args)

    def handle_any(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        for m, pattern, fn in ROUTES:
            match = pattern.match(url.path)
            if match and m == method:
                req = Request(self, method, url.path, parse_qs(url.query), body, match.groupdict())
                try:
                    if method in ('POST', 'PUT', 'DELETE') and not url.path.startswith('/__') \
                            and self.headers.get('X-XSRF-TOKEN') != req.session['xsrf']:
                        raise HttpError(419, 'CSRF token mismatch.')
                    with STATE.lock:
                        result = fn(req)
                    code, payload = result if isinstance(result, tuple) else (200, result)
                except HttpError as e:
                    code, payload = e.code, {'message': e.message, 'error': e.message}
                return self.reply(req, code, payload)
        self.reply(None, 404, {'message': 'Not found.'})

    def reply(self, req, code, payload):
        if isinstance(payload, bytes):
            data, ctype = payload, 'application/octet-stream'
        else:
            data, ctype = json.dumps(payload).encode(), 'application/json'
        etag = '"%s"' % hashlib.sha1(data).hexdigest()
        if code == 200 and self.command == 'GET' and self.headers.get('If-None-Match') == etag:
            code, data = 304, b''
        self.send_response(code)
        if req:
            for name, value in req.out_cookies.items():
                self.send_header('Set-Cookie', '%s=%s; Path=/' % (name, value))
            for name, value in req.headers.items():
                self.send_header(name, value)
        if code == 200:
            self.send_header('ETag', etag)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(0 if self.command == 'HEAD' else len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def do_GET(self): self.handle_any('GET')
    def do_POST(self): self.handle_any('POST')
    def do_PUT(self): self.handle_any('PUT')
    def do_DELETE(self): self.handle_any('DELETE')
    def do_HEAD(self): self.handle_any('GET')


# ── Root and app metadata ──────────────────────────────────────────────────

@route('GET', r'/')
def home(req):
    return {'name': 'm404 marketplace'}


@route('POST', r'/__reset')
def reset(req):
    global STATE
    STATE = State()
    return {'ok': True}


@route('GET', r'/api/v1/app/version')
def version(req):
    apk = STATE.release['apk']
    return {'version_code': STATE.release['version_code'], 'version_name': STATE.release['version_name'],
            'apk_sha256': hashlib.sha256(apk).hexdigest(), 'apk_size': len(apk),
            'signature': secrets.token_bytes(64).hex(), 'changelog': ''}


@route('GET', r'/api/v1/app/download')
def download(req):
    return STATE.release['apk']


# ── UI config and badges ───────────────────────────────────────────────────

def nav_item(item_id, label, url, icon, badge_source=None):
    return {'id': item_id, 'type': 'link', 'label': label, 'url': url, 'icon': icon,
            'active_routes': [url], 'badge_source': badge_source, 'badge': None}


NAVIGATION = {
    'client': [('messages', 'Messages', '/messages', 'chat', 'unread_messages'),
               ('home', 'Home', '/home', 'home', None), ('products', 'Products', '/products', 'store', None),
               ('cart', 'Cart', '/cart', 'cart', 'cart_count'), ('orders', 'Orders', '/orders', 'receipt', None),
               ('wallet', 'Wallet', '/wallet', 'wallet', None), ('settings', 'Settings', '/settings', 'settings', None)],
    'vendor': [('vendor', 'Dashboard', '/vendor', 'dashboard', None), ('messages', 'Messages', '/messages', 'chat', 'unread_messages'),
               ('wallet', 'Wallet', '/wallet', 'wallet', None), ('settings', 'Settings', '/settings', 'settings', None)],
    'grossiste': [('grossiste', 'Dashboard', '/grossiste', 'dashboard', None), ('messages', 'Messages', '/messages', 'chat', 'unread_messages'),
                  ('settings', 'Settings', '/settings', 'settings', None)],
    'admin': [('admin', 'Dashboard', '/admin', 'dashboard', None), ('messages', 'Messages', '/messages', 'chat', 'unread_messages'),
              ('settings', 'Settings', '/settings', 'settings', None)],
}


def badges_of(user):
    return {'unread_messages': user.get('unread_messages', 0), 'cart_count': len(user.get('cart', []))}


@route('GET', r'/api/v1/app/ui-config')
def ui_config(req):
    user = req.user()
    counts = badges_of(user)
    items = [nav_item(*i) for i in NAVIGATION.get(user['role'], NAVIGATION['client'])]
    for item in items:
        item['badge'] = counts.get(item['badge_source']) if item['badge_source'] else None
    return {'config_version': 1, 'schema_version': 1,
            'user': {'id': user['id'], 'username': user['username'], 'role': user['role'],
                     'profile_picture_url': user.get('profile_picture_url'), **counts},
            'theme': {'mode': 'dark'},
            'navigation': {'sidebar': items, 'bottom_nav': items[:4]}}


@route('GET', r'/api/v1/app/badges')
def badges(req):
    return badges_of(req.user())


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=int(os.environ.get('M404_MARKET_PORT', '8404')))
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('market stand-in on 127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

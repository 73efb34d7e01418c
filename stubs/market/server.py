#!/usr/bin/env python3
"""Stand-in for the marketplace server that the app reaches through Tor.

A small HTTP server on loopback with its state in memory: accounts and sessions (session cookie
and XSRF-TOKEN cookie, checked on every POST, PUT and DELETE), roles, the app's UI config, badges
and release descriptor. Each area of the app adds the endpoints its jobs call, with the paths,
methods and JSON fields that the app's API classes and DTOs define.

    python3 stubs/market/server.py [--port 8404]      (or M404_MARKET_PORT)

POST /__reset empties the state (tests start from a fresh server with it).
POST /__maintenance {"on": true, "message": "...", "methods": ["POST"]} puts the server in
maintenance: every request (of those methods, all by default) but /__* answers 503.
GET /__totp?secret=BASE32 gives the current TOTP code of a 2FA secret (for tests).
POST /__role {"username": ..., "role": "admin"} sets a user's role (admins cannot register).
POST /__order {"shop_id", "buyer", "status", "items": [{"product_id", "quantity"}], "is_express"} makes an order (no buyer flow
exists yet; tests make orders with it).
POST /__credit {"username": ..., "currency": "BTC", "amount": 0.5} is an incoming chain payment: it
credits the user's wallet with a confirmed deposit (the app has no way to credit a wallet).
PGP recovery verifies signatures with gpg (Debian's gnupg package).
POST /__express-order makes an express order of a shop, assigned to one of its couriers (see the
couriers section: the vendor's assignment is in the vendor-acct section; the buyer's express checkout is in the express section).
"""
import argparse, base64, calendar, ctypes, ctypes.util, hashlib, hmac, json, os, re, secrets, shutil, struct, subprocess, tempfile, threading, time
import urllib.request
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
    def __init__(self, code, message, errors=None):
        super().__init__(message)
        self.code, self.message, self.errors = code, message, errors

    def payload(self):
        body = {'success': False, 'message': self.message, 'error': self.message}
        if self.errors:
            body['errors'] = self.errors
        return body


def invalid(errors):
    """A 422 in Laravel's shape: {"errors": {field: [messages]}}, the first message as "message"."""
    return HttpError(422, next(iter(errors.values()))[0], errors)


class State:
    """Everything the server knows; one lock guards it."""

    def __init__(self):
        self.lock = threading.RLock()
        self.users = {}        # username -> user dict
        self.sessions = {}     # session id -> {'user': username or None, 'xsrf': token, 'pending_2fa': ...}
        self.next_id = 1
        self.attempts = {}     # throttle key -> times of recent failures
        self.recovery = {}     # PGP challenge token -> {'user', 'challenge', 'expires'}
        self.resets = {}       # password reset token -> {'user', 'expires'}
        self.threads = {}      # thread id -> thread dict (see thread_dto)
        self.maintenance = None  # None, or {'message', 'methods'}
        # Shops and what hangs off them, each a dict by id (fields: see the vendor dashboard block).
        self.shops, self.products, self.orders, self.escrows = {}, {}, {}, {}
        self.reviews, self.livreurs, self.zones, self.promo_codes = {}, {}, {}, {}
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
                self.new_session()
            else:
                self.sid = sid

    def new_session(self):
        """Starts a session (no user) and sends its cookies."""
        self.sid = secrets.token_urlsafe(24)
        STATE.sessions[self.sid] = {'user': None, 'xsrf': secrets.token_urlsafe(24)}
        self.out_cookies['m404_session'] = self.sid
        self.out_cookies['XSRF-TOKEN'] = STATE.sessions[self.sid]['xsrf']

    @property
    def session(self):
        return STATE.sessions[self.sid]

    def json(self):
        """The JSON body; a form body (application/x-www-form-urlencoded) that is not JSON is read as a form."""
        try:
            body = json.loads(self.raw or b'{}')
        except ValueError:
            if not (self.handler.headers.get('Content-Type') or '').startswith('application/x-www-form-urlencoded'):
                raise HttpError(400, 'Invalid JSON')
            body = {k: v[0] for k, v in parse_qs(self.raw.decode()).items()}
        if not isinstance(body, dict):
            raise HttpError(400, 'Invalid JSON')
        return body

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
        off = STATE.maintenance
        if off and not url.path.startswith('/__') and method in off['methods'] and not maintenance_admin_passes(self, off):
            return self.reply(None, 503, HttpError(503, off['message']).payload())
        for m, pattern, fn in ROUTES:
            match = pattern.match(url.path)
            if match and m == method:
                req = Request(self, method, url.path, parse_qs(url.query), body, match.groupdict())
                try:
                    if method in ('POST', 'PUT', 'DELETE') and not url.path.startswith('/__') \
                            and not (self.headers.get('Authorization') or '').startswith('Bearer ') \
                            and self.headers.get('X-XSRF-TOKEN') != req.session['xsrf']:
                        raise HttpError(419, 'CSRF token mismatch.')
                    with STATE.lock:
                        result = fn(req)
                    code, payload = result if isinstance(result, tuple) else (200, result)
                except HttpError as e:
                    code, payload = e.code, e.payload()
                return self.reply(req, code, payload)
        self.reply(None, 404, HttpError(404, 'Not found.').payload())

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
    STATE.release['checks'] = STATE.release.get('checks', 0) + 1
    apk = STATE.release['apk']
    return {'version_code': STATE.release['version_code'], 'version_name': STATE.release['version_name'],
            'apk_sha256': hashlib.sha256(apk).hexdigest(), 'apk_size': len(apk),
            'signature': secrets.token_bytes(64).hex(), 'changelog': ''}


@route('GET', r'/api/v1/app/download')
def download(req):
    STATE.release['downloads'] = STATE.release.get('downloads', 0) + 1
    return STATE.release['apk']


# ── UI config and badges ───────────────────────────────────────────────────

def nav_item(item_id, label, url, icon, badge_source=None):
    return {'id': item_id, 'type': 'link', 'label': label, 'url': url, 'icon': icon,
            'active_routes': [url], 'badge_source': badge_source, 'badge': None}


NAVIGATION = {
    'client': [('messages', 'Messages', '/messages', 'chat-bubble-left-right', 'unread_messages'),
               ('home', 'Home', '/home', 'home', None), ('products', 'Products', '/products', 'shopping-bag', None),
               ('cart', 'Cart', '/cart', 'shopping-cart', 'cart_count'), ('orders', 'Orders', '/orders', 'clipboard-document-list', None),
               ('wallet', 'Wallet', '/wallet', 'wallet', None), ('shops', 'Shops', '/shops', 'building-storefront', None),
               ('settings', 'Settings', '/settings', 'cog-6-tooth', None)],
    'vendor': [('vendor', 'Dashboard', '/vendor', 'chart-bar-square', None),
               ('messages', 'Messages', '/messages', 'chat-bubble-left-right', 'unread_messages'),
               ('wallet', 'Wallet', '/wallet', 'wallet', None), ('settings', 'Settings', '/settings', 'cog-6-tooth', None),
               ('vendor-catalog', 'Wholesale catalog', '/vendor/catalog', 'building-storefront', None),
               ('vendor-catalog-orders', 'Wholesale orders', '/vendor/catalog/orders', 'clipboard-document-list', None)],
    'grossiste': [('grossiste', 'Dashboard', '/grossiste', 'chart-bar-square', None),
                  ('messages', 'Messages', '/messages', 'chat-bubble-left-right', 'unread_messages'),
                  ('settings', 'Settings', '/settings', 'cog-6-tooth', None),
                  ('payment-methods', 'Payment methods', '/grossiste/payment-methods', 'credit-card', None)],
    'admin': [('admin', 'Dashboard', '/admin', 'chart-bar-square', None),
              ('messages', 'Messages', '/messages', 'chat-bubble-left-right', 'unread_messages'),
              ('settings', 'Settings', '/settings', 'cog-6-tooth', None)],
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


@route('POST', r'/__maintenance')
def maintenance(req):
    body = req.json()
    if body.get('on', True):
        STATE.maintenance = {'message': body.get('message') or 'Service temporairement indisponible. Réessayez plus tard.',
                             'methods': [m.upper() for m in body.get('methods') or ['GET', 'POST', 'PUT', 'DELETE']]}
    else:
        STATE.maintenance = None
    return {'ok': True, 'maintenance': STATE.maintenance}


# ── Accounts: passwords, TOTP, throttling ──────────────────────────────────

def now_iso(t=None):
    return time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime(t if t is not None else time.time()))


def hash_secret(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt.hex() + '$' + hashlib.pbkdf2_hmac('sha256', password.encode(), salt, 100_000).hex()


def check_secret(password, stored):
    salt, _ = stored.split('$')
    return hmac.compare_digest(hash_secret(password, bytes.fromhex(salt)), stored)


def totp(secret, at=None, step=0):
    """RFC 6238: HMAC-SHA1 over the 30 s counter, 6 digits."""
    key = base64.b32decode(secret.upper() + '=' * (-len(secret) % 8))
    counter = int((time.time() if at is None else at) // 30) + step
    mac = hmac.new(key, struct.pack('>Q', counter), hashlib.sha1).digest()
    offset = mac[-1] & 0x0F
    return '%06d' % ((struct.unpack('>I', mac[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def totp_ok(secret, code):
    code = (code or '').strip().replace(' ', '')
    return bool(secret) and any(hmac.compare_digest(totp(secret, step=s), code) for s in (-1, 0, 1))


def backup_code_hash(code):
    return hashlib.sha256(code.strip().lower().replace('-', '').replace(' ', '').encode()).hexdigest()


def new_backup_codes(user):
    codes = ['%s-%s' % (secrets.token_hex(2), secrets.token_hex(2)) for _ in range(8)]
    user['backup_codes'] = [backup_code_hash(c) for c in codes]
    return codes


def use_backup_code(user, code):
    h = backup_code_hash(code or '')
    if h in user.get('backup_codes', []):
        user['backup_codes'].remove(h)
        return True
    return False


THROTTLE_MAX, THROTTLE_WINDOW = 5, 60


def throttle(key):
    """A 429 after THROTTLE_MAX failures within THROTTLE_WINDOW seconds."""
    recent = [t for t in STATE.attempts.get(key, []) if t > time.time() - THROTTLE_WINDOW]
    STATE.attempts[key] = recent
    if len(recent) >= THROTTLE_MAX:
        raise HttpError(429, 'Trop de tentatives. Veuillez patienter.')


def failed(key):
    STATE.attempts.setdefault(key, []).append(time.time())


def find_user(username):
    username = (username or '').strip().lower()
    return next((u for u in STATE.users.values() if u['username'].lower() == username), None)


# ── PGP (Debian's gpg in a throw-away home directory) ─────────────────────

def gpg(home, *args, stdin=None):
    out = subprocess.run(['gpg', '--batch', '--no-tty', '--homedir', home, '--status-fd', '1', *args],
                         input=stdin, capture_output=True, timeout=60)
    return out.returncode, out.stdout.decode('utf-8', 'replace')


def with_key(armored, work):
    """Imports the public key into a fresh gpg home, runs work(home, fingerprint) there."""
    home = tempfile.mkdtemp(prefix='m404gpg')
    try:
        os.chmod(home, 0o700)
        if '-----BEGIN PGP PUBLIC KEY BLOCK-----' not in (armored or ''):
            return work(home, None)
        _, status = gpg(home, '--import', stdin=armored.encode())
        prints = set(re.findall(r'^\[GNUPG:\] IMPORT_OK \d+ ([0-9A-F]+)$', status, re.M))
        res = re.search(r'^\[GNUPG:\] IMPORT_RES (.*)$', status, re.M)
        secret_keys = res is not None and int(res.group(1).split()[9]) > 0   # sec_read
        return work(home, prints.pop() if len(prints) == 1 and not secret_keys else None)
    finally:
        subprocess.run(['gpgconf', '--homedir', home, '--kill', 'all'], capture_output=True)
        shutil.rmtree(home, ignore_errors=True)


def pgp_fingerprint(armored):
    """The key's fingerprint, or None when the text is not exactly one public key."""
    return with_key(armored, lambda home, fpr: fpr)


def pgp_signed_text(armored, signed):
    """The text that the user's key signed in a clearsigned message, or None."""
    def verify(home, fpr):
        if not fpr:
            return None
        out = os.path.join(home, 'signed.txt')
        rc, status = gpg(home, '--output', out, '--verify', '-', stdin=signed.encode())
        tags = re.findall(r'^\[GNUPG:\] (\S+)(.*)$', status, re.M)
        names = [t for t, _ in tags]
        valid = [rest.split() for t, rest in tags if t == 'VALIDSIG']
        if rc != 0 or names.count('GOODSIG') != 1 or len(valid) != 1 or valid[0][-1] != fpr \
                or any(t in names for t in ('BADSIG', 'ERRSIG', 'EXPSIG', 'EXPKEYSIG', 'REVKEYSIG')) \
                or not os.path.exists(out):
            return None
        with open(out, encoding='utf-8', errors='replace') as f:
            return f.read()
    return with_key(armored, verify)


# ── Login, 2FA, logout, register ───────────────────────────────────────────

@route('GET', r'/login')
def login_page(req):
    """The login page: what the app wants from it is the session and XSRF-TOKEN cookies."""
    return {'csrf_token': req.session['xsrf'], 'authenticated': req.session['user'] is not None}


def sign_in(req, user, already=False):
    if active_ban(user):
        raise HttpError(403, 'Ce compte est banni.')
    req.session.pop('pending_2fa', None)
    req.session['user'] = user['username']
    keys = user.get('e2e')
    return {'success': True, 'requires_2fa': False, 'has_e2e_keys': keys is not None,
            'key_salt': keys['key_salt'] if keys else None, 'redirect_url': '/messages',
            'already_authenticated': already}


@route('POST', r'/login')
def login(req):
    body = req.json()
    username, password = str(body.get('username') or '').strip(), str(body.get('password') or '')
    errors = {}
    if not username:
        errors['username'] = ["Le nom d'utilisateur est requis."]
    if not password:
        errors['password'] = ['Le mot de passe est requis.']
    if errors:
        raise invalid(errors)
    key = 'login:' + username.lower()
    throttle(key)
    user = find_user(username)
    if user is None or not check_secret(password, user['password']):
        failed(key)
        raise HttpError(401, 'Identifiants invalides.')
    STATE.attempts.pop(key, None)
    if user.get('two_factor'):
        req.session['user'] = None
        req.session['pending_2fa'] = {'user': user['username'], 'expires': time.time() + 300}
        return {'success': True, 'requires_2fa': True, 'has_e2e_keys': user.get('e2e') is not None,
                'key_salt': user['e2e']['key_salt'] if user.get('e2e') else None}
    return sign_in(req, user, req.session['user'] == user['username'])


@route('POST', r'/2fa/verify')
def verify_2fa(req):
    pending = req.session.get('pending_2fa')
    if not pending or pending['expires'] < time.time() or pending['user'] not in STATE.users:
        req.session.pop('pending_2fa', None)
        raise HttpError(401, 'Session expirée.')
    user = STATE.users[pending['user']]
    key = '2fa:' + user['username']
    throttle(key)
    code = str(req.json().get('code') or '')
    if not (totp_ok(user.get('totp_secret'), code) or use_backup_code(user, code)):
        failed(key)
        raise invalid({'code': ['Code invalide.']})
    STATE.attempts.pop(key, None)
    sign_in(req, user)
    return {'success': True, 'redirect_url': '/messages'}


@route('POST', r'/logout')
def logout(req):
    """Ends the session: the user is signed out and the session and XSRF token are replaced."""
    STATE.sessions.pop(req.sid, None)
    req.new_session()
    return {'success': True}


ROLES = ('client', 'vendor', 'grossiste')
E2E_FIELDS = ('e2e_public_key', 'e2e_encrypted_private_key', 'e2e_key_nonce', 'e2e_key_salt')


def password_errors(password, confirmation):
    if len(password) < 12:
        return ['Le mot de passe doit contenir au moins 12 caractères.']
    if len(password) > 128:
        return ['Le mot de passe ne peut pas dépasser 128 caractères.']
    if password != confirmation:
        return ['La confirmation du mot de passe ne correspond pas.']
    return None


@route('POST', r'/api/v1/register')
def register(req):
    body = req.json()
    username = str(body.get('username') or '').strip()
    password, role = str(body.get('password') or ''), str(body.get('role') or '')
    errors = {}
    if not re.fullmatch(r'[A-Za-z0-9_-]{3,30}', username):
        errors['username'] = ["Le nom d'utilisateur doit contenir de 3 à 30 caractères : lettres, chiffres, - et _."]
    elif find_user(username):
        errors['username'] = ["Ce nom d'utilisateur est déjà pris."]
    pw = password_errors(password, str(body.get('password_confirmation') or ''))
    if pw:
        errors['password'] = pw
    if role not in ROLES:
        errors['role'] = ["Le rôle choisi n'est pas valide."]
    given = [f for f in E2E_FIELDS if body.get(f)]
    if given and len(given) != len(E2E_FIELDS):
        errors['e2e_public_key'] = ['Les clés de chiffrement sont incomplètes.']
    referrer = None
    if body.get('referral_code'):
        referrer = next((u for u in STATE.users.values() if u['referral_code'] == body['referral_code']), None)
        if referrer is None:
            errors['referral_code'] = ['Ce code de parrainage est invalide.']
    fingerprint = None
    if body.get('pgp_public_key'):
        fingerprint = pgp_fingerprint(body['pgp_public_key'])
        if fingerprint is None:
            errors['pgp_public_key'] = ["La clé PGP n'est pas une clé publique valide."]
    if errors:
        raise invalid(errors)
    pin = '%06d' % secrets.randbelow(1000000)
    user = {'id': STATE.new_id(), 'username': username, 'role': role, 'password': hash_secret(password),
            'pin': hash_secret(pin), 'created_at': now_iso(), 'profile_picture_url': None,
            'referral_code': secrets.token_hex(4).upper(), 'referred_by': referrer['id'] if referrer else None,
            'e2e': {'public_key': body['e2e_public_key'],
                    'encrypted_private_key': body['e2e_encrypted_private_key'],
                    'key_nonce': body['e2e_key_nonce'], 'key_salt': body['e2e_key_salt']} if given else None,
            'pgp_public_key': body.get('pgp_public_key') if fingerprint else None, 'pgp_fingerprint': fingerprint,
            'two_factor': False, 'totp_secret': None, 'totp_pending': None, 'backup_codes': []}
    STATE.users[username] = user
    return 201, {'success': True, 'pin': pin,
                 'user': {'id': user['id'], 'username': username, 'role': role}}


# ── Two-factor settings (/api/v1/2fa) ─────────────────────────────────────

@route('GET', r'/api/v1/2fa/status')
def two_factor_status(req):
    user = req.user()
    return {'enabled': user['two_factor'], 'remaining_backup_codes': len(user['backup_codes'])}


@route('POST', r'/api/v1/2fa/setup')
def two_factor_setup(req):
    user = req.user()
    if user['two_factor']:
        raise HttpError(422, 'La double authentification est déjà activée.')
    secret = base64.b32encode(secrets.token_bytes(20)).decode()
    user['totp_pending'] = secret
    label = 'm404:' + user['username']
    return {'secret': secret, 'qr_code': '',
            'otpauth_url': 'otpauth://totp/%s?secret=%s&issuer=m404&algorithm=SHA1&digits=6&period=30'
                           % (label, secret)}


def checked_code(req, user, backup=True):
    code = str(req.json().get('code') or '')
    if not (totp_ok(user['totp_secret'], code) or (backup and use_backup_code(user, code))):
        raise HttpError(422, 'Code invalide.')


@route('POST', r'/api/v1/2fa/enable')
def two_factor_enable(req):
    user = req.user()
    if user['two_factor']:
        raise HttpError(422, 'La double authentification est déjà activée.')
    if not user['totp_pending']:
        raise HttpError(422, "Lancez d'abord la configuration de la double authentification.")
    if not totp_ok(user['totp_pending'], str(req.json().get('code') or '')):
        raise HttpError(422, 'Code invalide.')
    user['two_factor'], user['totp_secret'], user['totp_pending'] = True, user['totp_pending'], None
    return {'success': True, 'message': 'Double authentification activée.', 'backup_codes': new_backup_codes(user)}


@route('POST', r'/api/v1/2fa/disable')
def two_factor_disable(req):
    user = req.user()
    if not user['two_factor']:
        raise HttpError(422, "La double authentification n'est pas activée.")
    checked_code(req, user)
    user['two_factor'], user['totp_secret'], user['backup_codes'] = False, None, []
    return {'success': True, 'message': 'Double authentification désactivée.'}


@route('POST', r'/api/v1/2fa/backup-codes')
def two_factor_backup_codes(req):
    user = req.user()
    if not user['two_factor']:
        raise HttpError(422, "La double authentification n'est pas activée.")
    checked_code(req, user, backup=False)
    return {'success': True, 'backup_codes': new_backup_codes(user)}


@route('GET', r'/__totp')
def current_totp(req):
    """Test helper: the code an authenticator app shows now for a secret."""
    return {'code': totp(req.arg('secret', '')), 'step': 30}


# ── PGP key setting and PGP recovery ──────────────────────────────────────

@route('GET', r'/api/v1/settings/pgp')
def pgp_key(req):
    user = req.user()
    return {'has_pgp_key': user['pgp_public_key'] is not None, 'pgp_public_key': user['pgp_public_key']}


@route('PUT', r'/api/v1/settings/pgp')
def pgp_key_update(req):
    user = req.user()
    key = str(req.json().get('pgp_public_key') or '').strip()
    if not key:
        raise invalid({'pgp_public_key': ['La clé PGP est requise.']})
    fingerprint = pgp_fingerprint(key)
    if fingerprint is None:
        raise invalid({'pgp_public_key': ["La clé PGP n'est pas une clé publique valide."]})
    user['pgp_public_key'], user['pgp_fingerprint'] = key, fingerprint
    return {'success': True, 'message': 'Clé PGP enregistrée.', 'has_pgp_key': True}


@route('DELETE', r'/api/v1/settings/pgp')
def pgp_key_remove(req):
    user = req.user()
    user['pgp_public_key'] = user['pgp_fingerprint'] = None
    return {'success': True, 'message': 'Clé PGP supprimée.', 'has_pgp_key': False}


RECOVERY_TTL = 900


@route('POST', r'/api/v1/recovery/pgp/initiate')
def recovery_initiate(req):
    username = str(req.json().get('username') or '').strip()
    key = 'recovery:' + username.lower()
    throttle(key)
    user = find_user(username)
    if user is None or not user['pgp_public_key']:
        failed(key)
        raise HttpError(422, "Aucune clé PGP de récupération n'est associée à ce compte.")
    token = secrets.token_urlsafe(32)
    challenge = 'Account recovery for %s, nonce %s, %s' % (user['username'], secrets.token_hex(16), now_iso())
    STATE.recovery[token] = {'user': user['username'], 'challenge': challenge,
                             'expires': time.time() + RECOVERY_TTL}
    return {'success': True, 'challenge': challenge, 'token': token, 'pgp_public_key': user['pgp_public_key']}


@route('POST', r'/api/v1/recovery/pgp/verify')
def recovery_verify(req):
    body = req.json()
    entry = STATE.recovery.get(str(body.get('token') or ''))
    if entry is None or entry['expires'] < time.time() or entry['user'] not in STATE.users:
        raise HttpError(422, 'Demande de récupération expirée. Recommencez.')
    if body.get('challenge') != entry['challenge']:
        raise HttpError(422, 'Le challenge ne correspond pas à cette demande.')
    key = 'recovery-verify:' + entry['user']
    throttle(key)
    user = STATE.users[entry['user']]
    signed = pgp_signed_text(user['pgp_public_key'] or '', str(body.get('signed_challenge') or ''))
    if signed is None or entry['challenge'] not in signed:
        failed(key)
        raise HttpError(422, 'Signature invalide.')
    STATE.attempts.pop(key, None)
    del STATE.recovery[body['token']]
    reset_token = secrets.token_urlsafe(32)
    STATE.resets[reset_token] = {'user': user['username'], 'expires': time.time() + RECOVERY_TTL}
    return {'success': True, 'reset_token': reset_token}


@route('POST', r'/api/v1/recovery/reset')
def recovery_reset(req):
    body = req.json()
    entry = STATE.resets.get(str(body.get('token') or ''))
    if entry is None or entry['expires'] < time.time() or entry['user'] not in STATE.users:
        raise HttpError(422, 'Lien de réinitialisation invalide ou expiré.')
    pw = password_errors(str(body.get('password') or ''), str(body.get('password_confirmation') or ''))
    if pw:
        raise invalid({'password': pw})
    user = STATE.users[entry['user']]
    user['password'] = hash_secret(body['password'])
    del STATE.resets[body['token']]
    for session in STATE.sessions.values():
        if session['user'] == user['username']:
            session['user'] = None
    return {'success': True, 'message': 'Mot de passe réinitialisé. Vous pouvez vous connecter.'}


# ── E2E keys and the conversations list ────────────────────────────────────

@route('GET', r'/api/v1/keys/me')
def my_keys(req):
    keys = req.user()['e2e']
    if keys is None:
        return {'has_keys': False, 'public_key': None, 'encrypted_key_data': None}
    return {'has_keys': True, 'public_key': keys['public_key'],
            'encrypted_key_data': {'encrypted_private_key': keys['encrypted_private_key'],
                                   'key_nonce': keys['key_nonce'], 'key_salt': keys['key_salt']}}


def participant_dto(user):
    return {'id': user['id'], 'username': user['username'],
            'public_key': user['e2e']['public_key'] if user.get('e2e') else None,
            'profile_picture': user.get('profile_picture_url'), 'is_online': contacts_is_online(user),
            'last_seen_at': user.get('last_seen_at')}


def thread_dto(thread, username):
    """A thread as one member sees it. A thread is {'id', 'type', 'title', 'description',
    'encryption_mode', 'created_at', 'last_message_at', 'last_message' (LastMessagePreviewDto
    fields or None), 'members': {username: {'role', 'unread_count', 'is_archived', 'is_pinned',
    'pinned_at', 'is_muted', 'muted_until', 'label'}}}."""
    me = thread['members'][username]
    others = [STATE.users[n] for n in thread['members'] if n != username and n in STATE.users]
    return {'id': thread['id'], 'type': thread['type'],
            'encryption_mode': thread.get('encryption_mode', 'e2e_pfs'),
            'title': thread.get('title'), 'description': thread.get('description'),
            'unread_count': me.get('unread_count', 0), 'last_message_at': thread.get('last_message_at'),
            'other_participant': participant_dto(others[0]) if thread['type'] == 'private' and others else None,
            'member_count': len(thread['members']), 'my_role': me.get('role', 'member'),
            'avatar_url': thread.get('avatar_url'),
            'is_archived': me.get('is_archived', False), 'is_muted': me.get('is_muted', False),
            'muted_until': me.get('muted_until'), 'label': me.get('label'),
            'is_pinned': me.get('is_pinned', False), 'pinned_at': me.get('pinned_at'),
            'last_message': thread.get('last_message'),
            **{k: thread[k] for k in GROUP_FIELDS if k in thread}}


@route('GET', r'/api/v2/threads')
def threads(req):
    username = req.user()['username']
    kind, archived = req.arg('type'), req.arg('archived') == 'true'
    mine = [thread_dto(t, username) for t in STATE.threads.values() if username in t['members']
            and (kind is None or t['type'] == kind)]
    mine = [t for t in mine if archived or not t['is_archived']]
    mine.sort(key=lambda t: t['last_message_at'] or '', reverse=True)
    return {'threads': mine, 'total_unread': sum(t['unread_count'] for t in mine)}


# ── Admin dashboard (/api/v1/admin/dashboard, /api/v1/wallet/health) ──────

WALLET_CHAINS = ('BTC', 'XMR', 'LTC')


def seconds_since(iso, now):
    return now - calendar.timegm(time.strptime(iso, '%Y-%m-%dT%H:%M:%SZ'))


def rows(name):
    """A state table (a dict by id) as a list, empty while no area keeps it (disputes, wallets, categories).
    Fields read: order 'created_at', 'currency', 'commission'; escrow 'status', 'currency', 'amount';
    dispute 'status'; wallet 'currency', 'balance'."""
    return list(getattr(STATE, name, {}).values())


def admin_user(req):
    user = req.user()
    if user['role'] != 'admin':
        raise HttpError(403, 'Accès réservé aux administrateurs.')
    return user


def per_currency(items, amount):
    totals = {}
    for item in items:
        totals[item['currency']] = totals.get(item['currency'], 0.0) + float(item.get(amount) or 0)
    return totals


def commission_in_currency(order):
    """The order's commission (euros, as its total) in its payment currency, at the order's own rate when it has a crypto amount."""
    commission = order.get('commission') or 0.0
    return round(commission * order['crypto_amount'] / order['total'], 8) if order.get('crypto_amount') and order['total'] else commission


@route('GET', r'/api/v1/admin/dashboard')
def admin_dashboard(req):
    me, now = admin_user(req), time.time()
    users, orders = list(STATE.users.values()), rows('orders')
    days = [time.strftime('%Y-%m-%d', time.gmtime(now - 86400 * back)) for back in range(6, -1, -1)]
    active = {s['user'] for s in STATE.sessions.values() if s.get('user')}
    active |= {u['username'] for u in users if u.get('last_seen_at') and seconds_since(u['last_seen_at'], now) < 86400}
    escrows = [e for e in rows('escrows') if e.get('status') == 'holding']
    admins = sum(u['role'] == 'admin' for u in users)
    return {'my_label': me['username'], 'my_share': '%d%%' % round(100 / admins),
            'active_users_24h': len(active), 'total_users': len(users),
            'total_vendors': sum(u['role'] == 'vendor' for u in users),
            'total_grossistes': sum(u['role'] == 'grossiste' for u in users),
            'orders_today': sum(o['created_at'][:10] == days[-1] for o in orders),
            'orders_week': sum(seconds_since(o['created_at'], now) < 7 * 86400 for o in orders),
            'orders_month': sum(seconds_since(o['created_at'], now) < 30 * 86400 for o in orders),
            'escrows_holding': len(escrows), 'escrows_holding_amount': per_currency(escrows, 'amount'),
            'open_disputes': sum(d.get('status') == 'open' for d in rows('disputes')),
            'commissions_by_currency': {c: a for c, a in per_currency([dict(o, commission=commission_in_currency(o)) for o in orders], 'commission').items() if a},
            'chart_labels': [d[8:10] + '/' + d[5:7] for d in days],
            'sales_data': [sum(o['created_at'][:10] == d for o in orders) for d in days],
            'registration_data': [sum(u['created_at'][:10] == d for u in users) for d in days]}


@route('GET', r'/api/v1/wallet/health')
def wallet_health(req):
    """The stand-in's wallets are its in-memory ledger: each chain answers with the time taken to read it."""
    admin_user(req)
    health = {}
    for chain in WALLET_CHAINS:
        start = time.perf_counter()
        wallets = [w for w in rows('wallets') if w.get('currency') == chain]
        health[chain] = {'status': 'healthy', 'latency_ms': (time.perf_counter() - start) * 1000,
                         'details': {'wallets': len(wallets), 'balance': sum(float(w.get('balance') or 0) for w in wallets)},
                         'error': None}
    return health


@route('POST', r'/__role')
def set_role(req):
    """Operator path: {"username", "role"} sets a user's role (admins cannot register)."""
    body = req.json()
    user = find_user(str(body.get('username') or ''))
    if user is None:
        raise HttpError(404, 'Utilisateur introuvable.')
    user['role'] = str(body.get('role') or user['role'])
    return {'ok': True, 'user': {'id': user['id'], 'username': user['username'], 'role': user['role']}}


# ── Vendor dashboard (/api/v1/vendor) ──────────────────────────────────────
# State read here, each a dict by id: shop {'id', 'owner' (username), 'name', 'slug', 'description',
# 'template', 'accent_color', 'is_active', 'is_vacation', 'vacation_message', 'avatar_image',
# 'banner_image', 'created_at', 'visit_count'};
# product/review/livreur/zone/promo code {'shop_id', ...}; order {'shop_id', 'order_number', 'buyer',
# 'status', 'total', 'currency', 'commission', 'items': [{'quantity'}], 'is_express', 'livreur_id',
# 'assigned_at', 'created_at'}; escrow {'order_id', 'status', 'currency', 'amount', 'released_at'}.

TO_PROCESS = ('paid', 'processing')
TO_SHIP = ('paid', 'processing', 'partially_shipped')
SOLD = ('delivered', 'completed')
# The methods the platform offers, EUR not open yet. A crypto method is active once the seller's wallet of its chain has
# an address (made by the app's deposit screen), cash once the shop has express zones (its couriers take the cash).
PAYMENT_METHODS = (('xmr', 'Monero (XMR)', 'crypto', 'monero', 'Paiement en Monero sous séquestre.', True),
                   ('btc', 'Bitcoin (BTC)', 'crypto', 'bitcoin', 'Paiement en Bitcoin sous séquestre.', False),
                   ('ltc', 'Litecoin (LTC)', 'crypto', 'litecoin', 'Paiement en Litecoin sous séquestre.', False),
                   ('cash', 'Espèces', 'physical', 'cash', 'Paiement en main propre dans vos zones.', False),
                   ('eur', 'Euro (EUR)', 'coming_soon', 'euro', 'Paiement en euros.', False))


def vendor_shop(req):
    """The signed-in seller's shop, or None (a new vendor has none); a 403 for other roles."""
    user = req.user()
    if user['role'] not in ('vendor', 'grossiste'):
        raise HttpError(403, 'Accès réservé aux vendeurs.')
    return next((s for s in STATE.shops.values() if s['owner'] == user['username']), None)


def of_shop(items, shop):
    return [i for i in items.values() if shop is not None and i['shop_id'] == shop['id']]


def escrows_of(orders):
    ids = {o['id'] for o in orders}
    return [e for e in STATE.escrows.values() if e['order_id'] in ids]


@route('GET', r'/api/v1/vendor/dashboard')
def vendor_dashboard(req):
    shop = vendor_shop(req)
    if shop is None:
        return {'has_shop': False, 'shop': None, 'stats': None, 'recent_orders': [], 'recent_reviews': [],
                'escrow_summary': None}
    products, orders, reviews = of_shop(STATE.products, shop), of_shop(STATE.orders, shop), of_shop(STATE.reviews, shop)
    escrows, month = escrows_of(orders), time.strftime('%Y-%m', time.gmtime())
    holding = [e for e in escrows if e['status'] == 'holding']
    orders.sort(key=lambda o: o['created_at'], reverse=True)
    reviews.sort(key=lambda r: r['created_at'], reverse=True)
    return {'has_shop': True,
            'shop': {k: shop.get(k) for k in ('id', 'name', 'slug', 'description', 'template', 'accent_color', 'is_active',
                                              'is_vacation', 'vacation_message', 'avatar_image', 'banner_image', 'created_at')},
            'stats': {'products_count': len(products), 'active_products': sum(p['is_active'] for p in products),
                      'total_sales': sum(o['status'] in SOLD for o in orders),
                      'rating_avg': round(sum(r['rating'] for r in reviews) / len(reviews), 2) if reviews else 0.0,
                      'rating_count': len(reviews), 'visit_count': shop.get('visit_count', 0),
                      'pending_orders': sum(o['status'] in TO_PROCESS for o in orders),
                      'holding_escrows': len(holding), 'holding_escrows_amount': sum(float(e['amount']) for e in holding),
                      'unreplied_reviews': sum(not r.get('reply') for r in reviews),
                      'active_promo_codes': sum(p['is_active'] for p in of_shop(STATE.promo_codes, shop))},
            'recent_orders': [{'id': o['id'], 'order_number': o['order_number'], 'status': o['status'], 'total': o['total'],
                               'currency': o['currency'], 'item_count': sum(i['quantity'] for i in o['items']),
                               'buyer_username': o.get('buyer'), 'created_at': o['created_at']} for o in orders[:5]],
            'recent_reviews': [{'id': r['id'], 'rating': r['rating'], 'comment': r.get('comment'), 'buyer_username': r.get('buyer'),
                                'has_reply': bool(r.get('reply')), 'created_at': r['created_at']} for r in reviews[:5]],
            'escrow_summary': {'holding': len(holding), 'disputed': sum(e['status'] == 'disputed' for e in escrows),
                               'released_this_month': sum(e['status'] == 'released' and (e.get('released_at') or '')[:7] == month
                                                          for e in escrows)}}


@route('GET', r'/api/v1/vendor/delivery-hub')
def vendor_delivery_hub(req):
    shop = vendor_shop(req)
    orders, livreurs = of_shop(STATE.orders, shop), of_shop(STATE.livreurs, shop)
    to_ship = sorted((o for o in orders if o['status'] in TO_SHIP), key=lambda o: o['created_at'], reverse=True)
    on_road = [o for o in orders if o.get('is_express') and o['status'] == 'shipped' and o.get('livreur_id')]
    names = {l['id']: l['name'] for l in livreurs}
    return {'summary': {'pending_shipments': sum(not o.get('is_express') for o in to_ship),
                        'express_orders_pending': sum(bool(o.get('is_express')) and o['status'] in TO_PROCESS for o in orders),
                        'active_livreurs': sum(l['is_active'] for l in livreurs),
                        'livreurs_on_delivery': len({o['livreur_id'] for o in on_road}),
                        'express_zones_count': sum(z.get('type') == 'express' for z in of_shop(STATE.zones, shop))},
            'recent_orders_to_ship': [{'order_id': o['id'], 'order_number': o['order_number'], 'status': o['status'],
                                       'buyer_username': o.get('buyer'), 'items_total': o['total'],
                                       'items_to_ship': sum(i['quantity'] for i in o['items']),
                                       'is_express': bool(o.get('is_express')), 'created_at': o['created_at']} for o in to_ship[:5]],
            'active_express_deliveries': [{'id': o['id'], 'order_number': o['order_number'], 'status': o['status'],
                                           'livreur_name': names.get(o['livreur_id']), 'assigned_at': o.get('assigned_at')}
                                          for o in on_road]}


@route('GET', r'/api/v1/vendor/payment-methods')
def vendor_payment_methods(req):
    """Payment methods are set per shop: without a shop there are none to show."""
    shop = vendor_shop(req)
    if shop is None:
        return {'payment_methods': [], 'shop': None}
    cash_zones = [z for z in of_shop(STATE.zones, shop) if z.get('type') == 'express']
    ready = {'crypto': lambda mid: wallet_of(req.user(), mid)['address'], 'physical': lambda mid: cash_zones}
    methods = [{'id': mid, 'name': name, 'type': kind, 'icon': icon, 'description': text, 'is_mandatory': mandatory,
                'is_highlighted': kind == 'coming_soon',
                'status': 'coming_soon' if kind == 'coming_soon' else 'active' if ready[kind](mid) else 'not_configured',
                'config_url': {'crypto': '/wallet/%s/deposit' % mid.upper(), 'physical': '/vendor/zones'}.get(kind)}
               for mid, name, kind, icon, text, mandatory in PAYMENT_METHODS]
    return {'payment_methods': methods,
            'shop': {'name': shop['name'], 'eur_eligible': False, 'has_cash_zones': bool(cash_zones),
                     'cash_zone_count': len(cash_zones)}}


@route('GET', r'/api/v1/vendor/accounting')
def vendor_accounting(req):
    """Sales of the period (?period=Nd, 30d by default) and the escrows of the shop's orders."""
    shop, now = vendor_shop(req), time.time()
    since, until, label = vendor_accounting_bounds(req, now)
    shop_orders = of_shop(STATE.orders, shop)
    orders = [o for o in shop_orders if since <= o['created_at'] <= until and o['status'] != 'cancelled']
    by_currency, currency = vendor_accounting_by_currency(orders), req.arg('currency') or 'all'
    orders = [o for o in orders if currency in ('all', o['currency']) and vendor_acct_matches(req, o)]
    sold = [o for o in orders if o['status'] != 'refunded']
    refunded = [o for o in orders if o['status'] == 'refunded']
    revenue, commission = sum(o['total'] for o in sold), sum(o.get('commission') or 0 for o in sold)
    escrows = escrows_of(shop_orders)

    def count(status):
        return sum(e['status'] == status for e in escrows)

    def amount(status):
        return sum(float(e['amount']) for e in escrows if e['status'] == status)
    return {'period': {'from': since, 'to': until, 'label': label}, 'revenue_by_currency': by_currency, **vendor_acct_details(req, sold),
            'summary': {'total_revenue': revenue, 'vendor_revenue': revenue - commission, 'total_commission': commission,
                        'commission_rate': round(100 * commission / revenue, 2) if revenue else 0.0,
                        'order_count': len(sold), 'average_order_value': revenue / len(sold) if sold else 0.0,
                        'items_sold': sum(i['quantity'] for o in sold for i in o['items']),
                        'refunded_amount': sum(o['total'] for o in refunded), 'refunded_count': len(refunded),
                        'dispute_rate': round(100 * sum(o['status'] == 'disputed' for o in orders) / len(orders), 2) if orders else 0.0},
            'escrow_summary': {s + '_count': count(s) for s in ('holding', 'released', 'disputed', 'refunded')}
                              | {s + '_amount': amount(s) for s in ('holding', 'released', 'disputed', 'refunded')}}


@route('POST', r'/api/v1/vendor/vacation')
def vendor_vacation(req):
    shop = vendor_shop(req)
    if shop is None:
        raise HttpError(404, "Vous n'avez pas encore de boutique.")
    body = req.json()
    shop['is_vacation'] = bool(body.get('is_vacation'))
    message = str(body.get('vacation_message') or '').strip()
    shop['vacation_message'] = (message or None) if shop['is_vacation'] else None
    return {'success': True, 'is_vacation': shop['is_vacation'], 'vacation_message': shop['vacation_message']}


@route('GET', r'/api/v1/home')
def home_feed(req):
    """The home page: featured categories, and the active products of active shops, newest and best sold first."""
    live = [p for p in rows('products') if p['is_active'] and STATE.shops.get(p['shop_id'], {}).get('is_active')]
    card = lambda p: {k: p.get(k) for k in ('id', 'slug', 'title', 'price', 'primary_image_url', 'thumbnail_url')}
    newest = sorted(live, key=lambda p: p.get('created_at', ''), reverse=True)[:10]
    popular = sorted(live, key=lambda p: p.get('sales_count', 0), reverse=True)[:10]
    return {'featured_categories': [{k: c.get(k) for k in ('id', 'name', 'slug', 'icon', 'products_count')}
                                    for c in rows('categories') if c.get('is_featured')],
            'recent_products': [card(p) for p in newest], 'popular_products': [card(p) for p in popular]}


# ── Shops, products and categories (/api/v1/vendor/shop, /api/v1/vendor/products, /api/v1/admin/categories) ──
# The tables made here, each a dict by id: shops (fields: see the vendor dashboard block; a new shop is
# active); products {'id', 'shop_id', 'title', 'slug', 'description', 'category_id' (int), 'pricing_mode',
# 'price', 'display_price', 'stock', 'cost_price', 'is_active', 'is_digital', 'ships_from', 'ships_to',
# 'weight_grams', 'variants', 'attributes', 'combinations', 'express_zone_ids', 'tier_type', 'price_tiers',
# 'is_slow_delivery', 'strikethrough_price', 'images' [{'id', 'url', 'is_primary'}], 'primary_image_url',
# 'thumbnail_url', 'sales_count', 'is_featured', 'digital_file', 'created_at'}; categories, by int id,
# {'id', 'name', 'slug', 'parent_id', 'sort_order', 'is_active', 'is_featured', 'icon', 'products_count'};
# images {'data', 'mime', 'product_id'}, served at /storage/products/<id>.

PER_PAGE = 20


def table(name):
    """A state table that the State class does not declare (categories, images)."""
    return STATE.__dict__.setdefault(name, {})


def slug_of(text, taken):
    base = re.sub(r'[^a-z0-9]+', '-', text.lower()).strip('-') or 'item'
    slug, n = base, 2
    while slug in taken:
        slug, n = '%s-%d' % (base, n), n + 1
    return slug


def page_of(items, page):
    """A Laravel-style page: the slice and its {'current_page', 'last_page', 'total'}."""
    page, last = max(1, int(page or 1)), max(1, -(-len(items) // PER_PAGE))
    return items[(page - 1) * PER_PAGE:page * PER_PAGE], {'current_page': page, 'last_page': last, 'total': len(items)}


def shop_dto(shop):
    return {k: shop.get(k) for k in ('id', 'name', 'slug', 'description', 'template', 'accent_color', 'is_active',
                                     'is_vacation', 'vacation_message', 'avatar_image', 'banner_image', 'created_at')}


@route('GET', r'/api/v1/vendor/shop')
def vendor_shop_get(req):
    shop = vendor_shop(req)
    return {'has_shop': shop is not None, 'shop': shop_dto(shop) if shop else None}


@route('POST', r'/api/v1/vendor/shop')
def vendor_shop_create(req):
    user = req.user()
    if vendor_shop(req) is not None:
        raise invalid({'name': ['Vous avez déjà une boutique.']})
    body = req.json()
    name, template = str(body.get('name') or '').strip(), str(body.get('template') or '').strip()
    errors = {}
    if not 3 <= len(name) <= 100:
        errors['name'] = ['Le nom de la boutique doit contenir de 3 à 100 caractères.']
    if not template:
        errors['template'] = ['Choisissez un modèle.']
    if errors:
        raise invalid(errors)
    sid = STATE.new_id()
    STATE.shops[sid] = {'id': sid, 'owner': user['username'], 'name': name,
                        'slug': slug_of(name, {s['slug'] for s in STATE.shops.values()}),
                        'description': str(body.get('description') or '').strip() or None, 'template': template,
                        'accent_color': None, 'is_active': True, 'is_vacation': False, 'vacation_message': None,
                        'avatar_image': None, 'banner_image': None, 'created_at': now_iso(), 'visit_count': 0,
                        'payment_methods': []}
    return 201, {'success': True, 'shop': shop_dto(STATE.shops[sid])}


def category_summary(cid):
    c = table('categories').get(cid)
    return {'id': c['id'], 'name': c['name'], 'slug': c['slug']} if c else None


def active_categories():
    return sorted((c for c in table('categories').values() if c['is_active']), key=lambda c: (c['sort_order'], c['name']))


def count_products(cid):
    cat = table('categories').get(cid)
    if cat:
        cat['products_count'] = sum(p['category_id'] == cid and p['is_active'] for p in STATE.products.values())


def multipart(req):
    """The text fields and the files ({name: (filename, mime, bytes)}) of a multipart/form-data body."""
    boundary = re.search(r'boundary=("?)([^";]+)\1', req.handler.headers.get('Content-Type') or '')
    if not boundary:
        raise HttpError(400, 'multipart/form-data attendu.')
    fields, files = {}, {}
    for part in req.raw.split(b'--' + boundary.group(2).encode())[1:]:
        if part.startswith(b'--'):
            break
        head, _, data = part[2:].partition(b'\r\n\r\n')
        data = data[:-2] if data.endswith(b'\r\n') else data
        disp = re.search(rb'name="([^"]*)"(?:; filename="([^"]*)")?', head)
        mime = re.search(rb'Content-Type: *([^\r\n]+)', head)
        if disp and disp.group(2) is not None:
            files[disp.group(1).decode()] = (disp.group(2).decode(), mime.group(1).decode() if mime else 'application/octet-stream', data)
        elif disp:
            fields[disp.group(1).decode()] = data.decode()
    return fields, files


def json_field(fields, name, default):
    try:
        return json.loads(fields[name]) if fields.get(name) else default
    except ValueError:
        raise invalid({name: ['Format JSON invalide.']})


def number(fields, name, errors, kind=float, required=True):
    text = (fields.get(name) or '').strip()
    if not text:
        if required:
            errors[name] = ['Ce champ est requis.']
        return None
    try:
        value = kind(text)
    except ValueError:
        errors[name] = ['Ce champ doit être un nombre.']
        return None
    if value < 0:
        errors[name] = ['Ce champ doit être positif.']
    return value


@route('POST', r'/api/v1/vendor/products')
def vendor_product_create(req):
    shop = vendor_shop(req)
    if shop is None:
        raise HttpError(403, "Créez d'abord votre boutique.")
    fields, files = multipart(req)
    values, images = vendor_shop_product_values(fields, files, 'images')
    pid = STATE.new_id()
    stored = []
    for n, k in enumerate(images):
        iid = int(STATE.new_id())
        table('images')[iid] = {'data': files[k][2], 'mime': files[k][1], 'product_id': pid}
        stored.append({'id': iid, 'url': '/storage/products/%d' % iid, 'is_primary': n == 0})
    digital = files.get('digital_file')
    STATE.products[pid] = {
        'id': pid, 'shop_id': shop['id'], **values,
        'slug': slug_of(values['title'], {p['slug'] for p in STATE.products.values()}),
        'images': stored, 'primary_image_url': stored[0]['url'] if stored else None,
        'thumbnail_url': stored[0]['url'] if stored else None, 'sales_count': 0, 'is_featured': False,
        'digital_file': {'original_filename': digital[0], 'file_size': len(digital[2]), 'mime_type': digital[1]} if digital else None,
        'created_at': now_iso()}
    count_products(values['category_id'])
    return 201, {'success': True, 'message': 'Produit créé.', 'product_id': pid}


@route('GET', r'/storage/products/(?P<id>\d+)')
def product_image(req):
    # Served as a static file: a request without the session cookie starts no session (no Set-Cookie).
    if req.out_cookies:
        STATE.sessions.pop(req.sid, None)
        req.out_cookies.clear()
    image = table('images').get(int(req.params['id']))
    if image is None:
        raise HttpError(404, 'Image introuvable.')
    return image['data']


def vendor_product_summary(p):
    return {**{k: p.get(k) for k in ('id', 'title', 'slug', 'price', 'pricing_mode', 'display_price', 'stock', 'is_active',
                                      'is_digital', 'ships_from', 'primary_image_url', 'thumbnail_url', 'is_slow_delivery',
                                      'strikethrough_price', 'created_at')},
            'category': category_summary(p['category_id']), 'express_zone_count': len(p['express_zone_ids'])}


def vendor_catalog(req):
    """The categories a seller files products under, and whether the seller is a wholesaler."""
    return {'categories': [category_summary(c['id']) for c in active_categories()],
            'is_grossiste': req.user()['role'] == 'grossiste'}


@route('GET', r'/api/v1/vendor/products')
def vendor_products(req):
    products = sorted(of_shop(STATE.products, vendor_shop(req)), key=lambda p: p['created_at'], reverse=True)
    items, paging = page_of(products, req.arg('page'))
    return {'products': {'data': [vendor_product_summary(p) for p in items], **paging}, **vendor_catalog(req)}


@route('GET', r'/api/v1/vendor/products/(?P<id>[^/]+)')
def vendor_product(req):
    product = STATE.products.get(req.params['id'])
    shop = vendor_shop(req)
    if product is None or shop is None or product['shop_id'] != shop['id']:
        raise HttpError(404, 'Produit introuvable.')
    return {'product': {k: v for k, v in product.items() if k not in ('shop_id', 'primary_image_url', 'thumbnail_url',
                                                                      'sales_count', 'is_featured')},
            **vendor_catalog(req)}


def admin_category_dto(c):
    cats = table('categories')
    parent = cats.get(c['parent_id'])
    return {**{k: c[k] for k in ('id', 'name', 'slug', 'parent_id', 'sort_order', 'is_active')},
            'parent_name': parent['name'] if parent else None,
            'product_count': sum(p['category_id'] == c['id'] for p in STATE.products.values()),
            'has_children': any(o['parent_id'] == c['id'] for o in cats.values())}


@route('GET', r'/api/v1/admin/categories')
def admin_categories(req):
    admin_user(req)
    cats = sorted(table('categories').values(), key=lambda c: (c['sort_order'], c['name']))
    return {'categories': [admin_category_dto(c) for c in cats],
            'parents': [{'id': c['id'], 'name': c['name']} for c in cats if c['parent_id'] is None]}


@route('POST', r'/api/v1/admin/categories')
def admin_category_create(req):
    admin_user(req)
    body, cats = req.json(), table('categories')
    name, parent = str(body.get('name') or '').strip(), body.get('parent_id')
    slug = str(body.get('slug') or '').strip() or slug_of(name, {c['slug'] for c in cats.values()})
    errors = {}
    if not 2 <= len(name) <= 100:
        errors['name'] = ['Le nom doit contenir de 2 à 100 caractères.']
    if not re.fullmatch(r'[a-z0-9-]+', slug) or any(c['slug'] == slug for c in cats.values()):
        errors['slug'] = ['Ce slug est invalide ou déjà pris.']
    if parent is not None and parent not in cats:
        errors['parent_id'] = ["La catégorie parente n'existe pas."]
    if errors:
        raise invalid(errors)
    cid = int(STATE.new_id())
    cats[cid] = {'id': cid, 'name': name, 'slug': slug, 'parent_id': parent, 'sort_order': int(body.get('sort_order') or 0),
                 'is_active': bool(body.get('is_active', True)), 'is_featured': parent is None, 'icon': None,
                 'products_count': 0}
    return 201, {'success': True, 'message': 'Catégorie créée.', 'category': admin_category_dto(cats[cid])}


# ── Push notifications (/api/v1/push/*, the ntfy relay), private threads' messages, releases ──
# A device subscribes for an anonymous token, its topic at the ntfy relay stand-in
# (stubs/ntfy/relay.py, whose address POST /__ntfy {"addr": "host:port"} gives). Each
# notification is sealed for the user's E2E public key (crypto_box with a fresh ephemeral key,
# Debian's libsodium), queued for GET /api/v1/push/my-pending and published on the topics of the
# user's devices that want it: not switched off in the device's settings, no silent mode, the
# conversation not muted. POST /__release {"version_code", "version_name"} publishes a release.

SODIUM = None


def push_state():
    return vars(STATE).setdefault('push', {'devices': {}, 'pending': {}, 'relay': None})


def sealed_for(public_key, text):
    """text sealed for public_key (Base64) as the EncryptedNotification fields."""
    global SODIUM
    if SODIUM is None:
        SODIUM = ctypes.CDLL(ctypes.util.find_library('sodium') or 'libsodium.so.23')
        SODIUM.sodium_init()
    eph_public, eph_secret = ctypes.create_string_buffer(32), ctypes.create_string_buffer(32)
    SODIUM.crypto_box_keypair(eph_public, eph_secret)
    nonce, data = secrets.token_bytes(24), text.encode()
    out = ctypes.create_string_buffer(len(data) + 16)
    SODIUM.crypto_box_easy(out, data, ctypes.c_ulonglong(len(data)), nonce, base64.b64decode(public_key), eph_secret)
    b64 = lambda raw: base64.b64encode(raw).decode()
    return {'encrypted_payload': b64(out.raw), 'nonce': b64(nonce), 'ephemeral_public_key': b64(eph_public.raw)}


def push_notify(username, kind, title, body, thread=None, **fields):
    user, state = STATE.users.get(username), push_state()
    if not user or not user.get('e2e') or (thread and thread['members'][username].get('is_muted')):
        return
    devices = [d for d in state['devices'].values() if d['user'] == username
               and d['settings'].get(kind) is not False and not d['settings'].get('silent_mode')]
    if not devices:
        return
    plain = json.dumps(dict(type=kind, title=title, body=body, timestamp=now_iso(), **fields))
    note = dict(sealed_for(user['e2e']['public_key'], plain), id=STATE.new_id(), type=kind, created_at=now_iso())
    state['pending'].setdefault(username, []).append(note)
    for device in devices if state['relay'] else []:
        urllib.request.urlopen(urllib.request.Request('http://%s/%s' % (state['relay'], device['token']),
                                                      data=json.dumps(note).encode(), method='POST'), timeout=5)


def own_device(req, device_id):
    device = push_state()['devices'].get(device_id)
    if device is None or device['user'] != req.user()['username']:
        raise HttpError(404, 'Appareil inconnu.')
    return device


@route('POST', r'/__ntfy')
def ntfy_relay(req):
    push_state()['relay'] = req.json().get('addr')
    return {'ok': True}


@route('POST', r'/__release')
def publish_release(req):
    body = req.json()
    STATE.release.update(version_code=int(body['version_code']), version_name=body.get('version_name', ''))
    return {'ok': True}


@route('GET', r'/__release')
def release_state(req):
    return {k: v for k, v in STATE.release.items() if k != 'apk'}


@route('POST', r'/api/v1/push/subscribe')
def push_subscribe(req):
    user, device_id = req.user(), req.json().get('device_id')
    if not isinstance(device_id, str) or not device_id:
        raise invalid({'device_id': ['Le champ device id est obligatoire.']})
    devices = push_state()['devices']
    if devices.get(device_id, {}).get('user') != user['username']:
        devices[device_id] = {'user': user['username'], 'token': secrets.token_hex(16), 'settings': {}}
    return {'anonymous_token': devices[device_id]['token']}


@route('DELETE', r'/api/v1/push/unsubscribe')
def push_unsubscribe(req):
    own_device(req, req.arg('device_id'))
    del push_state()['devices'][req.arg('device_id')]
    return {'success': True}


@route('GET', r'/api/v1/push/settings')
def push_settings(req):
    return {'notification_settings': own_device(req, req.arg('device_id'))['settings']}


@route('PUT', r'/api/v1/push/settings')
def push_settings_update(req):
    body = req.json()
    device = own_device(req, body.get('device_id'))
    device['settings'].update({k: bool(v) for k, v in (body.get('settings') or {}).items()})
    return {'success': True, 'notification_settings': device['settings']}


@route('GET', r'/api/v1/push/my-pending')
def push_my_pending(req):
    pending = push_state()['pending'].pop(req.user()['username'], [])
    return {'notifications': pending, 'count': len(pending)}


# ── Messaging threads: new conversation, messages, reactions, edits, deletes, polling ──────
# A message is {'id', 'thread_id', 'sender' (username), the SendMessagePayload fields, 'created_at',
# 'updated_at', 'is_deleted', 'is_edited', 'read_at', 'reactions': {emoji: [username, ...]}}.
# Times carry microseconds so that a poll's `since` tells apart messages of the same second.

def stamp():
    t = time.time()
    return time.strftime('%Y-%m-%dT%H:%M:%S', time.gmtime(t)) + '.%06dZ' % int(t % 1 * 1e6)


def messages_changed():
    """The condition a long poll waits on; sending, editing, reacting and deleting notify it."""
    if not hasattr(STATE, 'messages'):
        STATE.messages, STATE.changed = {}, threading.Condition(STATE.lock)
    return STATE.changed


def user_by_id(user_id):
    user = next((u for u in STATE.users.values() if u['id'] == str(user_id)), None)
    if user is None:
        raise HttpError(404, 'Utilisateur introuvable.')
    return user


def user_item(user, me):
    shop = next((s for s in STATE.shops.values() if s['owner'] == user['username']), None)
    return {'id': user['id'], 'username': user['username'], 'role': user['role'],
            'public_key': user['e2e']['public_key'] if user.get('e2e') else None,
            'profile_picture_url': user.get('profile_picture_url'), 'is_online': contacts_is_online(user),
            'is_contact': any(c['owner'] == me['username'] and c['user_id'] == user['id'] for c in contact_book().values()),
            'shop': {'name': shop['name'], 'city': shop.get('city')} if shop else None}


@route('GET', r'/api/v1/users/search')
def users_search(req):
    me = req.user()
    q, kind = (req.arg('q') or '').lower(), req.arg('filter')
    page, per_page = int(req.arg('page', '1')), int(req.arg('per_page', '20'))
    found = [u for u in STATE.users.values() if u is not me and q in u['username'].lower()
             and (kind in (None, 'all') or (kind == 'vendors') == (u['role'] == 'vendor'))]
    found.sort(key=lambda u: u['username'])
    last = max(1, -(-len(found) // per_page))
    return {'users': [user_item(u, me) for u in found[(page - 1) * per_page:page * per_page]],
            'pagination': {'current_page': page, 'last_page': last, 'total': len(found)}}


@route('GET', r'/api/v2/threads/suggestions')
def thread_suggestions(req):
    me = req.user()
    owners = {STATE.shops[o['shop_id']]['owner'] for o in rows('orders')
              if o.get('buyer') == me['username'] and o.get('shop_id') in STATE.shops}
    return {'vendors_from_orders': [user_item(STATE.users[n], me) for n in sorted(owners) if n in STATE.users],
            'online_contacts': [user_item(u, me) for u in
                                (user_by_id(c['user_id']) for c in contact_book().values() if c['owner'] == me['username'])
                                if contacts_is_online(u)]}


@route('GET', r'/api/v2/users/(?P<id>[^/]+)/preview')
def user_preview(req):
    me, user = req.user(), user_by_id(req.params['id'])
    item = user_item(user, me)
    item.update(last_seen_at=user.get('last_seen_at'), has_e2e_keys=user.get('e2e') is not None)
    del item['public_key']
    return {'user': item}


@route('GET', r'/api/v1/keys/(?P<id>[^/]+)')
def user_key(req):
    req.user()
    user = user_by_id(req.params['id'])
    return {'user_id': user['id'], 'username': user['username'], 'has_keys': user.get('e2e') is not None,
            'public_key': user['e2e']['public_key'] if user.get('e2e') else None}


def my_thread(req):
    username = req.user()['username']
    thread = STATE.threads.get(req.params['id'])
    if thread is None or username not in thread['members']:
        raise HttpError(404, 'Conversation introuvable.')
    return thread, username


@route('POST', r'/api/v2/threads/private')
def thread_private(req):
    me = req.user()
    other = user_by_id(req.json().get('recipient_id'))
    if other is me:
        raise invalid({'recipient_id': ['Vous ne pouvez pas vous écrire à vous-même.']})
    pair = {me['username'], other['username']}
    thread = next((t for t in STATE.threads.values() if t['type'] == 'private' and set(t['members']) == pair), None)
    if thread is None:
        thread = {'id': STATE.new_id(), 'type': 'private', 'encryption_mode': 'e2e_pfs', 'created_at': stamp(),
                  'last_message_at': None, 'last_message': None, 'members': {n: {'role': 'member'} for n in pair}}
        STATE.threads[thread['id']] = thread
    return {'thread': thread_dto(thread, me['username'])}


@route('GET', r'/api/v2/threads/(?P<id>\d+)')
def thread_detail(req):
    thread, username = my_thread(req)
    return {'thread': thread_dto(thread, username)}


@route('DELETE', r'/api/v2/threads/(?P<id>\d+)')
def thread_leave(req):
    thread, username = my_thread(req)
    del thread['members'][username]
    if not thread['members']:
        del STATE.threads[thread['id']]
    return {'success': True}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/(?P<flag>mute|archive)')
def thread_flag(req):
    thread, username = my_thread(req)
    me = thread['members'][username]
    if req.params['flag'] == 'mute':
        hours = req.json().get('hours')
        me.update(is_muted=True, muted_until=now_iso(time.time() + hours * 3600) if hours else None)
    else:
        me['is_archived'] = True
    return {'success': True}


def message_dto(m, username):
    dto = {k: m.get(k) for k in ('id', 'message_type', 'ciphertext', 'nonce', 'ephemeral_public_key',
                                 'sender_ciphertext', 'sender_nonce', 'key_epoch_id', 'content', 'media_id',
                                 'mentions', 'reply_to_id', 'is_deleted', 'is_edited', 'read_at', 'created_at')}
    sender = STATE.users.get(m['sender'])
    dto.update(media=media_public(m.get('media_id')))
    dto.update(sender_id=sender['id'] if sender else '', sender_username=m['sender'], encryption_version=2, is_pinned=bool(m.get('is_pinned')),
               reactions=[{'emoji': e, 'count': len(names), 'has_reacted': username in names,
                           'users': [{'user_id': STATE.users[n]['id'], 'username': n} for n in names if n in STATE.users]}
                          for e, names in m['reactions'].items() if names])
    return dto


def thread_messages(thread):
    messages_changed()
    return sorted((m for m in STATE.messages.values() if m['thread_id'] == thread['id']), key=lambda m: m['created_at'])


@route('GET', r'/api/v2/threads/(?P<id>\d+)/messages')
def messages_list(req):
    thread, username = my_thread(req)
    since, limit = req.arg('since'), int(req.arg('limit', '50'))
    shown = [m for m in thread_messages(thread) if since is None or m['created_at'] > since][-limit:]
    return {'messages': [message_dto(m, username) for m in shown], 'server_time': stamp()}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/messages')
def message_send(req):
    thread, username = my_thread(req)
    body = req.json()
    if not (body.get('ciphertext') or body.get('content') or body.get('media_id')):
        raise invalid({'content': ['Le message est vide.']})
    if body.get('ephemeral_public_key') and not (body.get('nonce') and body.get('sender_ciphertext')):
        raise invalid({'ciphertext': ['Le message chiffré est incomplet.']})
    changed = messages_changed()
    at = stamp()
    m = {k: body.get(k) for k in ('ciphertext', 'nonce', 'ephemeral_public_key', 'sender_ciphertext', 'sender_nonce',
                                  'key_epoch_id', 'content', 'media_id', 'mentions', 'reply_to_id')}
    m.update(id=STATE.new_id(), thread_id=thread['id'], sender=username, created_at=at, updated_at=at,
             message_type=body.get('type') or body.get('message_type') or 'text',
             is_deleted=False, is_edited=False, read_at=None, reactions={})
    STATE.messages[m['id']] = m
    thread['last_message_at'] = at
    thread['last_message'] = {k: v for k, v in message_dto(m, username).items() if k not in ('id', 'reactions')}
    for name, member in thread['members'].items():
        if name != username:
            member['unread_count'] = member.get('unread_count', 0) + 1
            member['is_archived'] = False
            push_notify(name, 'new_message', 'Nouveau message', '%s vous a écrit.' % username, thread,
                        thread_id=thread['id'], sender_username=username)
    changed.notify_all()
    return 201, {'success': True, 'message': message_dto(m, username)}


def own_message(req):
    thread, username = my_thread(req)
    m = STATE.messages.get(req.params['mid']) if messages_changed() else None
    if m is None or m['thread_id'] != thread['id']:
        raise HttpError(404, 'Message introuvable.')
    return m, username


@route('PUT', r'/api/v2/threads/(?P<id>\d+)/messages/(?P<mid>\d+)')
def message_edit(req):
    m, username = own_message(req)
    if m['sender'] != username or m['is_deleted']:
        raise HttpError(403, 'Vous ne pouvez modifier que vos propres messages.')
    body = req.json()
    for k in ('ciphertext', 'nonce', 'ephemeral_public_key', 'sender_ciphertext', 'sender_nonce', 'key_epoch_id', 'content'):
        m[k] = body.get(k)
    m.update(is_edited=True, updated_at=stamp())
    STATE.changed.notify_all()
    return {'success': True}


@route('DELETE', r'/api/v2/threads/(?P<id>\d+)/messages/(?P<mid>\d+)')
def message_delete(req):
    m, username = own_message(req)
    if m['sender'] != username:
        raise HttpError(403, 'Vous ne pouvez supprimer que vos propres messages.')
    for k in ('ciphertext', 'nonce', 'ephemeral_public_key', 'sender_ciphertext', 'sender_nonce', 'content', 'media_id'):
        m[k] = None
    m.update(is_deleted=True, updated_at=stamp())
    STATE.changed.notify_all()
    return {'success': True}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/messages/(?P<mid>\d+)/reactions')
def message_react(req):
    m, username = own_message(req)
    emoji = str(req.json().get('emoji') or '')
    if not emoji:
        raise invalid({'emoji': ['La réaction est vide.']})
    names = m['reactions'].setdefault(emoji, [])
    names.remove(username) if username in names else names.append(username)
    m['updated_at'] = stamp()
    STATE.changed.notify_all()
    return {'success': True}


@route('PUT', r'/api/v2/threads/(?P<id>\d+)/read')
def thread_read(req):
    thread, username = my_thread(req)
    thread['members'][username]['unread_count'] = 0
    at = stamp()
    for m in thread_messages(thread):
        if m['sender'] != username and m['read_at'] is None:
            m.update(read_at=at, updated_at=at)
    return {'success': True}


@route('GET', r'/api/v2/threads/(?P<id>\d+)/poll')
def thread_poll(req):
    """Waits (up to `timeout` seconds) until a message of the thread is new or changed since `since`."""
    thread, username = my_thread(req)
    since = req.arg('since') or ''
    end = time.time() + min(int(req.arg('timeout', '30')), 30)
    changed = messages_changed()
    while True:
        now = stamp()
        fresh = [m for m in thread_messages(thread) if m['updated_at'] > since]
        if fresh or thread_typing_users(thread, username, since) or time.time() >= end or thread['id'] not in STATE.threads:
            break
        changed.wait(end - time.time())
    return {'messages': [message_dto(m, username) for m in fresh if m['created_at'] > since],
            'edited_messages': [message_dto(m, username) for m in fresh if m['created_at'] <= since],
            'typing_users': thread_typing_users(thread, username), 'server_time': now}
# ── Account and help: privacy settings, referral (/api/v1/referral) ────────
# The sidebar of every role also leads to the referral page and to help and support.
for _items in NAVIGATION.values():
    _items += [('referral', 'Parrainage', '/referral', 'user-group', None), ('help', 'Aide', '/help', 'question-mark-circle', None)]

PRIVACY_FIELDS = ('send_read_receipts', 'show_online_status', 'send_typing_indicators')


def privacy_of(user):
    return {f: user.setdefault('privacy', {}).get(f, True) for f in PRIVACY_FIELDS}


@route('GET', r'/api/v2/settings/privacy')
def privacy_settings(req):
    return privacy_of(req.user())


@route('PUT', r'/api/v2/settings/privacy')
def privacy_settings_update(req):
    user, body = req.user(), req.json()
    privacy_of(user)
    for f in PRIVACY_FIELDS:
        if body.get(f) is not None:
            if not isinstance(body[f], bool):
                raise invalid({f: ['Ce champ doit être vrai ou faux.']})
            user['privacy'][f] = body[f]
    return privacy_of(user)


REFERRAL_SHARE, REFERRAL_PAGE = 0.1, 10


@route('GET', r'/api/v1/referral')
def referral(req):
    """The user's code, the accounts registered with it, and a share of the commission on their sold orders."""
    user = req.user()
    invitees = [u['username'] for u in STATE.users.values() if u.get('referred_by') == user['id']]
    orders = [o for o in rows('orders') if o.get('buyer') in invitees]
    sold = sorted((o for o in orders if o.get('status') in SOLD), key=lambda o: o.get('created_at', ''), reverse=True)
    earnings = [{'id': o['id'], 'amount': round(float(o.get('commission') or 0) * REFERRAL_SHARE, 8),
                 'currency': o.get('currency', ''), 'date': o.get('created_at', ''), 'order_id': o['id'],
                 'referred_username': o['buyer']} for o in sold]
    month = time.strftime('%Y-%m')
    total, monthly = {}, {}
    for e in earnings:
        total[e['currency']] = total.get(e['currency'], 0) + e['amount']
        if e['date'].startswith(month):
            monthly[e['currency']] = monthly.get(e['currency'], 0) + e['amount']
    try:
        page = max(1, int(req.arg('page', '1')))
    except ValueError:
        page = 1
    last = max(1, -(-len(earnings) // REFERRAL_PAGE))
    return {'code': user['referral_code'], 'total_referrals': len(invitees),
            'qualified_referrals': len({o['buyer'] for o in sold}),
            'active_referrals': len({o['buyer'] for o in orders}),
            'total_earnings': {c: '%.8f' % a for c, a in total.items()},
            'monthly_earnings': {c: '%.8f' % a for c, a in monthly.items()},
            'earnings_history': earnings[(page - 1) * REFERRAL_PAGE:page * REFERRAL_PAGE],
            'earnings_history_pagination': {'current_page': page, 'last_page': last, 'total': len(earnings)}}


# ── Help and FAQ (/api/v1/app/help, /api/v1/faq, /api/v1/admin/faq) ───────
# Per-screen help texts ship with the server, like its navigation; FAQ items are made by admins.
HELP = {
    'settings': [('Confidentialité', 'Les accusés de lecture et le statut en ligne se règlent ici.'),
                 ('Clé PGP', 'Votre clé publique PGP permet de récupérer le compte par signature.')],
    'settings/2fa': [('Double authentification', "Ajoutez la clé secrète dans une application TOTP, puis entrez son code."),
                     ('Codes de secours', 'Chaque code de secours remplace une fois un code TOTP.')],
    'support': [('Support', 'Consultez la FAQ ; sinon ouvrez une demande, chiffrée de bout en bout.')],
    'support/create': [('Nouvelle demande', 'Seuls vous et le support pouvez lire votre message.')],
}


@route('GET', r'/api/v1/app/help')
def help_texts(req):
    return {'help': {key: [{'title': t, 'content': c, 'position': i} for i, (t, c) in enumerate(items)]
                     for key, items in HELP.items()}}


def faq_table():
    if not hasattr(STATE, 'faq'):
        STATE.faq = {}
    return STATE.faq


def faq_dto(item):
    return {k: item[k] for k in ('id', 'category', 'question', 'answer', 'position', 'is_published')}


@route('GET', r'/api/v1/faq')
def faq(req):
    groups = {}
    for item in sorted(faq_table().values(), key=lambda i: (i['category'], i['position'])):
        if item['is_published']:
            groups.setdefault(item['category'], []).append(
                {k: item[k] for k in ('id', 'question', 'answer', 'position')})
    return {'faq': groups}


def faq_form(req, item=None):
    body, item = req.json(), dict(item or {})
    for f in ('category', 'question', 'answer'):
        value = str(body.get(f, item.get(f)) or '').strip()
        if not value:
            raise invalid({f: ['Ce champ est requis.']})
        item[f] = value
    item['position'] = int(body.get('position', item.get('position', 0)) or 0)
    item['is_published'] = bool(body.get('is_published', item.get('is_published', True)))
    return item


@route('GET', r'/api/v1/admin/faq')
def admin_faq_list(req):
    admin_user(req)
    items = sorted(faq_table().values(), key=lambda i: (i['category'], i['position']))
    return {'items': [faq_dto(i) for i in items], 'categories': sorted({i['category'] for i in items})}


@route('POST', r'/api/v1/admin/faq')
def admin_faq_create(req):
    admin_user(req)
    item = faq_form(req)
    item['id'] = STATE.new_id()
    faq_table()[item['id']] = item
    return 201, {'success': True, 'message': 'Question ajoutée.', 'item': faq_dto(item)}


def faq_item(item_id):
    if item_id not in faq_table():
        raise HttpError(404, 'Question introuvable.')
    return faq_table()[item_id]


@route('GET', r'/api/v1/admin/faq/(?P<id>[^/]+)')
def admin_faq_get(req):
    admin_user(req)
    return {'item': faq_dto(faq_item(req.params['id']))}


@route('PUT', r'/api/v1/admin/faq/(?P<id>[^/]+)')
def admin_faq_update(req):
    admin_user(req)
    item = faq_form(req, faq_item(req.params['id']))
    faq_table()[item['id']] = item
    return {'success': True, 'message': 'Question modifiée.', 'item': faq_dto(item)}


@route('DELETE', r'/api/v1/admin/faq/(?P<id>[^/]+)')
def admin_faq_delete(req):
    admin_user(req)
    faq_table().pop(faq_item(req.params['id'])['id'])
    return {'success': True, 'message': 'Question supprimée.'}


# ── Support tickets (/api/v1/support) ─────────────────────────────────────
# Messages arrive sealed twice by the app (for the support key and for the user's key); the server
# only stores the ciphertexts. STATE.support_key is the support key pair an admin stores (its
# private half encrypted by the admin).
SEALED = ('ciphertext_admin', 'nonce_admin', 'ephemeral_public_key_admin',
          'ciphertext_user', 'nonce_user', 'ephemeral_public_key_user')


def tickets_table():
    if not hasattr(STATE, 'tickets'):
        STATE.tickets, STATE.support_key = {}, None
    return STATE.tickets


@route('GET', r'/api/v1/support/key')
def support_key(req):
    req.user()
    tickets_table()
    key = STATE.support_key
    return {'has_key': key is not None, 'public_key': key['public_key'] if key else None}


@route('PUT', r'/api/v1/support/key')
def support_key_store(req):
    admin_user(req)
    body = req.json()
    fields = ('public_key', 'encrypted_private_key', 'key_nonce', 'key_salt')
    missing = [f for f in fields if not body.get(f)]
    if missing:
        raise invalid({f: ['Ce champ est requis.'] for f in missing})
    tickets_table()
    STATE.support_key = {f: str(body[f]) for f in fields}
    return {'success': True, 'message': 'Clé du support enregistrée.'}


@route('GET', r'/api/v1/support/key/admin')
def support_key_admin(req):
    admin_user(req)
    tickets_table()
    key = STATE.support_key or {}
    return {'has_key': bool(key), **key, 'encrypted_key_data': {k: key[k] for k in ('encrypted_private_key', 'key_nonce', 'key_salt')} if key else None}


def sealed_message(req, user, ticket):
    body = req.json()
    missing = [f for f in SEALED if not body.get(f)]
    if missing:
        raise invalid({f: ['Ce champ est requis.'] for f in missing})
    msg = {'id': STATE.new_id(), 'sender_username': user['username'], 'is_admin': user['role'] == 'admin',
           'created_at': now_iso(), 'at': time.time(), **{f: str(body[f]) for f in SEALED}}
    ticket['messages'].append(msg)
    ticket['updated_at'] = msg['created_at']
    if ticket['status'] != 'closed':
        ticket['status'] = 'awaiting_user' if msg['is_admin'] else 'open'
    return msg


def message_view(msg, admin):
    side = ('ciphertext_admin', 'nonce_admin', 'ephemeral_public_key_admin') if admin else \
        ('ciphertext_user', 'nonce_user', 'ephemeral_public_key_user')
    view = {**{k: msg[k] for k in ('id', 'sender_username', 'is_admin', 'created_at')}, **{k: msg[k] for k in side}}
    return {**view, 'ciphertext': view['ciphertext_admin'], 'nonce': view['nonce_admin'], 'ephemeral_public_key': view['ephemeral_public_key_admin'], 'is_admin_reply': msg['is_admin']} if admin else view


def ticket_summary(t):
    return {'id': t['id'], 'subject': t['subject'], 'status': t['status'], 'updated_at': t['updated_at']}


def own_ticket(req):
    """The ticket and whether the caller reads it as support: its owner, or an admin."""
    user = req.user()
    ticket = tickets_table().get(req.params['id'])
    if ticket is None or (ticket['owner'] != user['username'] and user['role'] != 'admin'):
        raise HttpError(404, 'Demande introuvable.')
    return user, ticket, ticket['owner'] != user['username']


@route('GET', r'/api/v1/support/tickets')
def support_tickets(req):
    user = req.user()
    mine = [t for t in tickets_table().values() if t['owner'] == user['username']]
    return {'tickets': [ticket_summary(t) for t in sorted(mine, key=lambda t: t['updated_at'], reverse=True)]}


@route('POST', r'/api/v1/support/tickets')
def support_ticket_create(req):
    user = req.user()
    tickets_table()
    if STATE.support_key is None:
        raise HttpError(422, "Le support n'est pas encore configuré.")
    subject = str(req.json().get('subject') or '').strip()
    if not subject:
        raise invalid({'subject': ['Le sujet est requis.']})
    ticket = {'id': STATE.new_id(), 'owner': user['username'], 'subject': subject[:200], 'status': 'open',
              'created_at': now_iso(), 'updated_at': now_iso(), 'messages': []}
    sealed_message(req, user, ticket)
    STATE.tickets[ticket['id']] = ticket
    return 201, {'success': True, 'ticket': ticket_summary(ticket)}


@route('GET', r'/api/v1/support/tickets/(?P<id>[^/]+)/messages')
def support_messages(req):
    user, ticket, admin = own_ticket(req)
    owner = STATE.users.get(ticket['owner'], {})
    body = {'messages': [message_view(m, admin) for m in ticket['messages']], 'ticket': ticket_summary(ticket),
            'server_time': now_iso()}
    if admin:
        body['user_public_key'] = (owner.get('e2e') or {}).get('public_key')
    return body


@route('POST', r'/api/v1/support/tickets/(?P<id>[^/]+)/messages')
def support_message_add(req):
    user, ticket, admin = own_ticket(req)
    if ticket['status'] == 'closed':
        raise HttpError(422, 'Cette demande est fermée.')
    return 201, {'success': True, 'message': message_view(sealed_message(req, user, ticket), admin)}


@route('GET', r'/api/v1/support/tickets/(?P<id>[^/]+)/poll')
def support_poll(req):
    user, ticket, admin = own_ticket(req)
    since = req.arg('since', '')
    return {'messages': [message_view(m, admin) for m in ticket['messages'] if m['created_at'] >= since],
            'server_time': now_iso()}
# ── Vendor shop edit and products (/api/v1/vendor/shop/update, /api/v1/vendor/products/<id>/...) ──
# The shop's logo (avatar_image) and banner are kept in table('images') like product images, served at
# /storage/shops/<id>.


@route('POST', r'/api/v1/vendor/shop/update')
def vendor_shop_update(req):
    shop = vendor_shop(req)
    if shop is None:
        raise HttpError(404, "Vous n'avez pas encore de boutique.")
    fields, files = multipart(req)
    name, template = (fields.get('name') or '').strip(), (fields.get('template') or '').strip()
    errors = {}
    if not 3 <= len(name) <= 100:
        errors['name'] = ['Le nom de la boutique doit contenir de 3 à 100 caractères.']
    if not template:
        errors['template'] = ['Choisissez un modèle.']
    for k in ('avatar_image', 'banner_image'):
        if k in files and not files[k][1].startswith('image/'):
            errors[k] = ['Ce fichier doit être une image.']
    if errors:
        raise invalid(errors)
    shop.update(name=name, template=template, description=(fields.get('description') or '').strip() or None,
                accent_color=fields.get('accent_color') or shop['accent_color'])
    for k in ('avatar_image', 'banner_image'):
        if k in files:
            iid = int(STATE.new_id())
            table('images')[iid] = {'data': files[k][2], 'mime': files[k][1], 'shop_id': shop['id']}
            shop[k] = '/storage/shops/%d' % iid
    return {'success': True, 'shop': shop_dto(shop)}


@route('GET', r'/storage/shops/(?P<id>\d+)')
def shop_image(req):
    image = table('images').get(int(req.params['id']))
    if image is None or 'shop_id' not in image:
        raise HttpError(404, 'Image introuvable.')
    return image['data']


def own_product(req):
    product, shop = STATE.products.get(req.params['id']), vendor_shop(req)
    if product is None or shop is None or product['shop_id'] != shop['id']:
        raise HttpError(404, 'Produit introuvable.')
    return product


@route('POST', r'/api/v1/vendor/products/(?P<id>[^/]+)/toggle-active')
def vendor_product_toggle(req):
    product = own_product(req)
    product['is_active'] = not product['is_active']
    count_products(product['category_id'])
    return {'success': True, 'message': 'Produit activé.' if product['is_active'] else 'Produit désactivé.',
            'is_active': product['is_active']}


@route('DELETE', r'/api/v1/vendor/products/(?P<id>[^/]+)')
def vendor_product_delete(req):
    product = own_product(req)
    del STATE.products[product['id']]
    for iid in [i for i, img in table('images').items() if img.get('product_id') == product['id']]:
        del table('images')[iid]
    count_products(product['category_id'])
    return {'success': True, 'message': 'Produit supprimé.'}
# ── Wallets (/api/v1/wallet) ───────────────────────────────────────────────
# State, each a dict by id, made on first use: wallet {'id', 'owner' (username), 'currency', 'balance',
# 'pending', 'address'}; wallet transaction {'id', 'wallet_id', 'type' (deposit, withdrawal), 'amount', 'fee',
# 'status', 'txid', 'address', 'confirmations', 'created_at', 'confirmed_at'}; withdrawal {'id', 'wallet_id',
# 'amount', 'fee', 'net_amount', 'address', 'status', 'needs_review', 'txid', 'rejection_reason', 'eur_value',
# 'rate', 'created_at', 'admin_reviewed_at', 'processed_at'}. A deposit comes from the chain: POST /__credit.

# The stand-in has no market feed and no chain: fixed EUR rates and network fees per chain.
WALLET_RATES_EUR = {'BTC': 60000.0, 'XMR': 150.0, 'LTC': 80.0}
WALLET_FEES = {'BTC': 0.0001, 'XMR': 0.0005, 'LTC': 0.001}
WALLET_MIN_WITHDRAWAL = {'BTC': 0.0001, 'XMR': 0.001, 'LTC': 0.001}
WALLET_AUTO_THRESHOLD_EUR = 500.0
WALLET_PER_PAGE = 20
WALLET_URI_SCHEMES = {'BTC': 'bitcoin', 'XMR': 'monero', 'LTC': 'litecoin'}
WITHDRAWAL_LABELS = {'pending': 'En attente de validation', 'processing': 'En cours', 'completed': 'Terminé',
                     'cancelled': 'Annulé', 'failed': 'Échoué'}


def wallet_table(name):
    if not hasattr(STATE, name):
        setattr(STATE, name, {})
    return getattr(STATE, name)


def wallet_of(user, currency):
    """The user's wallet of a chain (made empty on first use); a 404 for a currency the platform has not."""
    currency = currency.upper()
    if currency not in WALLET_CHAINS:
        raise HttpError(404, 'Devise inconnue.')
    wallets = wallet_table('wallets')
    found = next((w for w in wallets.values() if w['owner'] == user['username'] and w['currency'] == currency), None)
    if found is None:
        found = {'id': STATE.new_id(), 'owner': user['username'], 'currency': currency, 'balance': 0.0, 'pending': 0.0,
                 'address': None}
        wallets[found['id']] = found
    return found


def new_chain_address(currency):
    """A fresh address in the chain's own form (bech32 for BTC and LTC, base58 for XMR)."""
    if currency == 'XMR':
        alphabet = '123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz'
        return '4' + secrets.choice('0123456789AB') + ''.join(secrets.choice(alphabet) for _ in range(93))
    return ('bc1q' if currency == 'BTC' else 'ltc1q') + ''.join(secrets.choice('qpzry9x8gf2tvdw0s3jn54khce6mua7l') for _ in range(38))


def newest_first(items):
    return sorted(items, key=lambda i: (i['created_at'], int(i['id'])), reverse=True)


def withdrawal_dto(w, currency):
    return {'id': w['id'], 'currency': currency, 'amount': w['amount'], 'fee': w['fee'], 'net_amount': w['net_amount'],
            'address': w['address'], 'status': w['status'], 'status_label': WITHDRAWAL_LABELS[w['status']],
            'txid': w['txid'], 'rejection_reason': w['rejection_reason'], 'eur_value': w['eur_value'],
            'created_at': w['created_at'], 'processed_at': w['processed_at'], 'needs_review': w['needs_review']}


def transaction_dto(t):
    return {'id': t['id'], 'type': t['type'], 'type_label': 'Dépôt' if t['type'] == 'deposit' else 'Retrait',
            'amount': t['amount'], 'fee': t['fee'], 'status': t['status'],
            'status_label': 'Confirmé' if t['status'] == 'confirmed' else WITHDRAWAL_LABELS.get(t['status'], t['status']),
            'txid': t['txid'], 'address': t['address'], 'confirmations': t['confirmations'],
            'confirmations_required': 6 if t['type'] == 'deposit' else 0, 'created_at': t['created_at'],
            'confirmed_at': t['confirmed_at']}


@route('GET', r'/api/v1/wallet/overview')
def wallet_overview(req):
    user = req.user()
    wallets = {}
    for currency in WALLET_CHAINS:
        w, rate = wallet_of(user, currency), WALLET_RATES_EUR[currency]
        wallets[currency] = {'balance': w['balance'], 'pending': w['pending'], 'balance_eur': w['balance'] * rate, 'rate': rate}
    return {'wallets': wallets, 'total_eur': sum(w['balance_eur'] for w in wallets.values()), 'can_withdraw': True}


@route('GET', r'/api/v1/wallet/(?P<currency>\w+)/detail')
def wallet_detail(req):
    w = wallet_of(req.user(), req.params['currency'])
    rate = WALLET_RATES_EUR[w['currency']]
    txs = newest_first(t for t in wallet_table('wallet_transactions').values() if t['wallet_id'] == w['id'])
    last_page = max(1, -(-len(txs) // WALLET_PER_PAGE))
    page = min(max(1, int(req.arg('page', '1') or 1)), last_page)
    withdrawals = newest_first(x for x in wallet_table('withdrawals').values() if x['wallet_id'] == w['id'])
    return {'wallet': {k: w[k] for k in ('currency', 'balance', 'pending', 'address')}, 'rate': rate,
            'balance_eur': w['balance'] * rate, 'can_withdraw': True,
            'transactions': {'data': [transaction_dto(t) for t in txs[(page - 1) * WALLET_PER_PAGE:page * WALLET_PER_PAGE]],
                             'current_page': page, 'last_page': last_page},
            'withdrawal_requests': [withdrawal_dto(x, w['currency']) for x in withdrawals]}


@route('GET', r'/api/v1/wallet/(?P<currency>\w+)/deposit')
def wallet_deposit(req):
    """The wallet's deposit address, made on the first request."""
    w = wallet_of(req.user(), req.params['currency'])
    if not w['address']:
        w['address'] = new_chain_address(w['currency'])
    rate = WALLET_RATES_EUR[w['currency']]
    return {'currency': w['currency'], 'address': w['address'],
            'qr_uri': '%s:%s' % (WALLET_URI_SCHEMES[w['currency']], w['address']), 'confirmations_required': 6,
            'tips': ['Envoyez uniquement du %s à cette adresse.' % w['currency'],
                     'Le dépôt est crédité après 6 confirmations.'],
            'balance': w['balance'], 'balance_eur': w['balance'] * rate, 'rate': rate}


@route('GET', r'/api/v1/wallet/(?P<currency>\w+)/withdraw-info')
def wallet_withdraw_info(req):
    user = req.user()
    w = wallet_of(user, req.params['currency'])
    rate = WALLET_RATES_EUR[w['currency']]
    return {'currency': w['currency'], 'balance': w['balance'], 'balance_eur': w['balance'] * rate,
            'estimated_fee': WALLET_FEES[w['currency']], 'rate': rate, 'has_2fa': bool(user['two_factor']),
            'auto_threshold_eur': WALLET_AUTO_THRESHOLD_EUR, 'auto_threshold_crypto': WALLET_AUTO_THRESHOLD_EUR / rate,
            'min_withdrawal': WALLET_MIN_WITHDRAWAL[w['currency']]}


def positive_amount(body):
    try:
        amount = float(body.get('amount'))
    except (TypeError, ValueError):
        amount = 0.0
    if not amount > 0:
        raise invalid({'amount': ['Montant invalide.']})
    return amount


@route('POST', r'/api/v1/wallet/(?P<currency>\w+)/estimate-fee')
def wallet_estimate_fee(req):
    w = wallet_of(req.user(), req.params['currency'])
    amount, fee = positive_amount(req.json()), WALLET_FEES[w['currency']]
    return {'fee': fee, 'net_amount': max(amount - fee, 0.0), 'amount': amount}


@route('POST', r'/api/v1/wallet/(?P<currency>\w+)/withdraw')
def wallet_withdraw(req):
    """Takes the amount off the balance at once; above the EUR threshold an admin reviews it (pending)."""
    user, body = req.user(), req.json()
    w = wallet_of(user, req.params['currency'])
    if not user['two_factor']:
        raise HttpError(403, "Activez l'authentification à deux facteurs pour retirer.")
    amount, address = positive_amount(body), str(body.get('address') or '').strip()
    fee, rate = WALLET_FEES[w['currency']], WALLET_RATES_EUR[w['currency']]
    if amount < WALLET_MIN_WITHDRAWAL[w['currency']] or amount <= fee:
        raise invalid({'amount': ['Montant inférieur au minimum.']})
    if amount > w['balance']:
        raise invalid({'amount': ['Solde insuffisant.']})
    if not address:
        raise invalid({'address': ['Adresse requise.']})
    if not totp_ok(user['totp_secret'], str(body.get('totp_code') or '')):
        raise invalid({'totp_code': ['Code 2FA invalide.']})
    now, needs_review = now_iso(), amount * rate > WALLET_AUTO_THRESHOLD_EUR
    x = {'id': STATE.new_id(), 'wallet_id': w['id'], 'amount': amount, 'fee': fee, 'net_amount': amount - fee,
         'address': address, 'status': 'pending' if needs_review else 'processing', 'needs_review': needs_review,
         'txid': None, 'rejection_reason': None, 'eur_value': amount * rate, 'rate': rate, 'created_at': now,
         'admin_reviewed_at': None, 'processed_at': None}
    wallet_table('withdrawals')[x['id']] = x
    t = {'id': STATE.new_id(), 'wallet_id': w['id'], 'type': 'withdrawal', 'amount': amount, 'fee': fee,
         'status': x['status'], 'txid': None, 'address': address, 'confirmations': 0, 'created_at': now, 'confirmed_at': None}
    wallet_table('wallet_transactions')[t['id']] = t
    w['balance'] -= amount
    dto = withdrawal_dto(x, w['currency'])
    return {'success': True, 'message': 'Retrait soumis à validation.' if needs_review else 'Retrait en cours d\'envoi.',
            'withdrawal_request': {k: dto[k] for k in ('id', 'amount', 'fee', 'net_amount', 'status', 'status_label',
                                                        'needs_review')}}


@route('GET', r'/api/v1/wallet/(?P<currency>\w+)/withdrawal/(?P<id>\w+)')
def wallet_withdrawal(req):
    w = wallet_of(req.user(), req.params['currency'])
    x = wallet_table('withdrawals').get(req.params['id'])
    if x is None or x['wallet_id'] != w['id']:
        raise HttpError(404, 'Retrait introuvable.')
    failed = x['status'] in ('cancelled', 'failed')
    reviewed = not x['needs_review'] or bool(x['admin_reviewed_at'])
    steps = [('requested', 'Demande enregistrée', x['created_at'], True),
             ('review', 'Validation', x['admin_reviewed_at'] if x['needs_review'] else x['created_at'], reviewed),
             ('broadcast', 'Envoi sur le réseau', x['processed_at'], x['status'] == 'completed'),
             ('completed', WITHDRAWAL_LABELS[x['status']] if failed else 'Terminé', x['processed_at'],
              x['status'] == 'completed' or failed)]
    return dict(withdrawal_dto(x, w['currency']), admin_reviewed_at=x['admin_reviewed_at'], rate=x['rate'],
                timeline=[{'step': s, 'label': label, 'timestamp': at if done else None, 'completed': done,
                           'is_error': failed and s == 'completed'} for s, label, at, done in steps])


@route('POST', r'/__credit')
def wallet_credit(req):
    """Operator path, an incoming chain payment: {"username", "currency", "amount"} credits the wallet with a
    confirmed deposit."""
    body = req.json()
    user = find_user(str(body.get('username') or ''))
    if user is None:
        raise HttpError(404, 'Utilisateur introuvable.')
    w, amount = wallet_of(user, str(body.get('currency') or '')), positive_amount(body)
    if not w['address']:
        w['address'] = new_chain_address(w['currency'])
    now = now_iso()
    t = {'id': STATE.new_id(), 'wallet_id': w['id'], 'type': 'deposit', 'amount': amount, 'fee': 0.0,
         'status': 'confirmed', 'txid': secrets.token_hex(32), 'address': w['address'], 'confirmations': 6,
         'created_at': now, 'confirmed_at': now}
    wallet_table('wallet_transactions')[t['id']] = t
    w['balance'] += amount
    return {'ok': True, 'balance': w['balance']}
# ── Profile picture (/api/v1/profile/picture) ─────────────────────────────

@route('POST', r'/api/v1/profile/picture')
def profile_picture_upload(req):
    """A multipart upload whose "profile_picture" part must be an image; it becomes the user's picture."""
    user = req.user()
    ctype = req.handler.headers.get('Content-Type') or ''
    boundary = ctype.partition('boundary=')[2].strip('"').encode()
    part = next((p for p in req.raw.split(b'--' + boundary) if boundary and b'name="profile_picture"' in p), None)
    if part is None:
        raise invalid({'profile_picture': ['Le fichier est requis.']})
    head, _, data = part.partition(b'\r\n\r\n')
    mime = re.search(rb'Content-Type:\s*([^\r\n]+)', head)
    if not mime or not mime.group(1).startswith(b'image/') or not data.endswith(b'\r\n'):
        raise invalid({'profile_picture': ['Le fichier doit être une image.']})
    user['profile_picture'] = (mime.group(1).decode(), data[:-2])
    user['profile_picture_url'] = '/storage/profile-pictures/%s-%d.jpg' % (user['id'], len(data))
    return {'success': True, 'message': 'Photo de profil mise à jour.', 'profile_picture_url': user['profile_picture_url']}


@route('GET', r'/storage/profile-pictures/(?P<id>\d+)-\d+\.jpg')
def profile_picture(req):
    user = next((u for u in STATE.users.values() if str(u['id']) == req.params['id'] and u.get('profile_picture')), None)
    if user is None:
        raise HttpError(404, 'Not found.')
    return user['profile_picture'][1]
# ── Browse: public products, categories, search, shops, shop reviews, add to cart ──
# Reads the tables above; a product shows while it and its shop are active. A review
# {'shop_id', 'rating', 'title', 'comment', 'is_anonymous', 'buyer', 'reply', 'created_at'}; a cart item in
# user['cart'] {'id', 'product_id', 'quantity', 'variant_id', 'combination', 'is_express', 'express_zone_id'}.

import difflib  # noqa: E402 (search's fuzzy match)

SORTS = (('newest', 'Plus récents'), ('price_asc', 'Prix croissant'), ('price_desc', 'Prix décroissant'),
         ('popular', 'Populaires'))


def live_products():
    return [p for p in STATE.products.values() if p['is_active'] and STATE.shops.get(p['shop_id'], {}).get('is_active')]


def effective_price(p):
    return p['display_price'] if p['pricing_mode'] == 'variants' and p['display_price'] is not None else p['price']


def product_summary(p):
    shop = STATE.shops[p['shop_id']]
    return {**{k: p.get(k) for k in ('id', 'slug', 'title', 'price', 'pricing_mode', 'display_price', 'stock', 'is_digital',
                                      'ships_from', 'primary_image_url', 'thumbnail_url', 'is_slow_delivery',
                                      'strikethrough_price', 'is_featured', 'created_at')},
            'price_label': None, 'shop': {'name': shop['name'], 'slug': shop['slug']},
            'category': category_summary(p['category_id'])}


def category_tree(parent=None):
    return [{'id': c['id'], 'name': c['name'], 'slug': c['slug'], 'children': category_tree(c['id']),
             'product_count': sum(p['category_id'] == c['id'] for p in live_products())}
            for c in active_categories() if c['parent_id'] == parent]


def with_children(cid):
    ids = {cid}
    for c in table('categories').values():
        if c['parent_id'] == cid:
            ids |= with_children(c['id'])
    return ids


def product_list(req, products, extra=None):
    """A filtered, sorted page of products in the ProductListResponse shape (filters as ProductFilterParams sends them)."""
    args, live = {k: v[0] for k, v in req.query.items()}, live_products()
    try:
        low, high = float(args.get('price_min') or 0), float(args.get('price_max') or 'inf')
    except ValueError:
        raise invalid({'price_min': ['Le prix doit être un nombre.']})
    if args.get('category_id', '').isdigit():
        ids = with_children(int(args['category_id']))
        products = [p for p in products if p['category_id'] in ids]
    if args.get('ships_from'):
        products = [p for p in products if p['ships_from'] == args['ships_from']]
    if args.get('type') in ('digital', 'physical'):
        products = [p for p in products if p['is_digital'] == (args['type'] == 'digital')]
    if args.get('delivery_mode') in ('slow', 'standard'):
        products = [p for p in products if p['is_slow_delivery'] == (args['delivery_mode'] == 'slow')]
    if args.get('express_only') == '1':
        products = [p for p in products if p['express_zone_ids']]
    products = [p for p in products if low <= effective_price(p) <= high]
    sort = args.get('sort', 'newest')
    key = {'price_asc': effective_price, 'price_desc': lambda p: -effective_price(p),
           'popular': lambda p: -p['sales_count']}.get(sort)
    products.sort(key=lambda p: p['created_at'], reverse=True)
    if key:
        products.sort(key=key)
    items, paging = page_of(products, args.get('page'))
    plain = paging['current_page'] == 1 and not set(args) - {'page', 'sort', 'delivery_mode'} and extra is None
    return {'products': {'data': [product_summary(p) for p in items], **paging},
            'featured_products': [product_summary(p) for p in featured_in_order() if p in live] if plain else [],
            'category_sections': [{'category': category_summary(c['id']),
                                   'products': [product_summary(p) for p in live if p['category_id'] in with_children(c['id'])][:6]}
                                  for c in active_categories() if c['parent_id'] is None
                                  and any(p['category_id'] in with_children(c['id']) for p in live)] if plain else [],
            'filters': {'ships_from_options': sorted({p['ships_from'] for p in live if p['ships_from']}),
                        'type_options': ['physical', 'digital'],
                        'sort_options': [{'value': v, 'label': l} for v, l in SORTS], 'categories': category_tree()},
            'query': None, 'category': None, 'fuzzy_match': False, **(extra or {})}


@route('GET', r'/api/v1/products')
def products(req):
    return product_list(req, live_products())


@route('GET', r'/api/v1/products/(?P<slug>[^/]+)')
def product_detail(req):
    p = next((p for p in live_products() if p['slug'] == req.params['slug']), None)
    if p is None:
        raise HttpError(404, 'Produit introuvable.')
    shop, cat = STATE.shops[p['shop_id']], table('categories').get(p['category_id'])
    crumbs, c = [], cat
    while c:
        crumbs.insert(0, category_summary(c['id']))
        c = table('categories').get(c['parent_id'])
    percent = p['tier_type'] == 'percentage'
    detail = {**product_summary(p), **{k: p[k] for k in ('description', 'ships_to', 'weight_grams', 'sales_count', 'images',
                                                           'variants', 'attributes', 'tier_type')},
              'combinations': [{k: c[k] for k in ('combination', 'price', 'stock')} for c in p['combinations'] if c['is_active']],
              'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']},
              'category': {**category_summary(cat['id']), 'breadcrumb': crumbs} if cat else None,
              'price_tiers': [{'min_quantity': t['min_quantity'], 'unit_price': 0.0 if percent else t['value'],
                               'discount_percent': t['value'] if percent else None, 'sku_id': t['sku_id']}
                              for t in p['price_tiers']] if p['tier_type'] else None}
    related = [q for q in live_products() if q['id'] != p['id'] and q['category_id'] == p['category_id']][:6]
    return {'product': detail, 'related_products': [product_summary(q) for q in related]}


@route('GET', r'/api/v1/categories')
def categories(req):
    return {'categories': category_tree()}


@route('GET', r'/api/v1/categories/(?P<slug>[^/]+)/products')
def category_products(req):
    cat = next((c for c in active_categories() if c['slug'] == req.params['slug']), None)
    if cat is None:
        raise HttpError(404, 'Catégorie introuvable.')
    ids = with_children(cat['id'])
    return product_list(req, [p for p in live_products() if p['category_id'] in ids],
                        {'category': {**category_summary(cat['id']), 'breadcrumb': [category_summary(cat['id'])]}})


@route('GET', r'/api/v1/search')
def search(req):
    """Products whose title or description holds every word of q; with none, the titles close to q (fuzzy_match)."""
    q = (req.arg('q') or '').strip()
    words, live = q.lower().split(), live_products()
    found = [p for p in live if words and all(w in (p['title'] + ' ' + p['description']).lower() for w in words)]
    fuzzy = not found and bool(words)
    if fuzzy:
        close = set(difflib.get_close_matches(q.lower(), [p['title'].lower() for p in live], n=20, cutoff=0.6))
        found = [p for p in live if p['title'].lower() in close]
    return product_list(req, found, {'query': q, 'fuzzy_match': fuzzy and bool(found)})


def rating_of(shop):
    ratings = [r['rating'] for r in of_shop(STATE.reviews, shop)]
    return (round(sum(ratings) / len(ratings), 2) if ratings else 0.0), len(ratings)


def review_dto(r):
    buyer = None if r.get('is_anonymous') else STATE.users.get(r.get('buyer'))
    return {'id': r['id'], 'rating': r['rating'], 'title': r.get('title'), 'comment': r.get('comment'),
            'is_anonymous': bool(r.get('is_anonymous')), 'created_at': r['created_at'],
            'buyer': {'username': buyer['username'], 'avatar': buyer.get('profile_picture_url')} if buyer else None}


def public_shop(slug):
    shop = next((s for s in STATE.shops.values() if s['slug'] == slug and s['is_active']), None)
    if shop is None:
        raise HttpError(404, 'Boutique introuvable.')
    return shop


def shop_card(shop):
    avg, count = rating_of(shop)
    return {**{k: shop.get(k) for k in ('id', 'name', 'slug', 'description', 'avatar_image', 'is_vacation')},
            'rating_avg': avg, 'rating_count': count,
            'products_count': sum(p['shop_id'] == shop['id'] for p in live_products())}


@route('GET', r'/api/v1/shops')
def shops(req):
    q = (req.arg('q') or '').strip().lower()
    found = sorted((s for s in STATE.shops.values() if s['is_active'] and q in s['name'].lower()), key=lambda s: s['name'].lower())
    items, paging = page_of(found, req.arg('page'))
    return {'shops': {'data': [shop_card(s) for s in items], **paging}}


@route('GET', r'/api/v1/shops/(?P<slug>[^/]+)')
def shop_detail(req):
    shop = public_shop(req.params['slug'])
    shop['visit_count'] = shop.get('visit_count', 0) + 1
    orders = of_shop(STATE.orders, shop)
    owner = STATE.users.get(shop['owner'], {})
    products = sorted((p for p in live_products() if p['shop_id'] == shop['id']), key=lambda p: p['created_at'], reverse=True)
    items, paging = page_of(products, req.arg('page'))
    reviews = sorted((r for r in of_shop(STATE.reviews, shop) if not r.get('is_hidden')), key=lambda r: r['created_at'], reverse=True)
    return {'shop': {**shop_card(shop), **{k: shop.get(k) for k in ('banner_image', 'vacation_message', 'created_at')},
                     'owner_username': shop['owner'], 'member_since': owner.get('created_at'),
                     'sales_count': sum(o['status'] in SOLD for o in orders),
                     'disputes_count': sum(o['status'] == 'disputed' for o in orders)},
            'products': {'data': [{k: p[k] for k in ('id', 'slug', 'title', 'price', 'stock', 'is_digital', 'primary_image_url',
                                                      'thumbnail_url')} for p in items],
                         'current_page': paging['current_page'], 'last_page': paging['last_page']},
            'recent_reviews': [review_dto(r) for r in reviews[:5]],
            'rating_distribution': {str(n): sum(r['rating'] == n for r in reviews) for n in range(1, 6)}}


@route('GET', r'/api/v1/shops/(?P<slug>[^/]+)/reviews')
def shop_reviews(req):
    shop = public_shop(req.params['slug'])
    reviews = sorted((r for r in of_shop(STATE.reviews, shop) if not r.get('is_hidden')), key=lambda r: r['created_at'], reverse=True)
    page, last = max(1, int(req.arg('page') or 1)), max(1, -(-len(reviews) // 10))
    avg, count = rating_of(shop)
    return {'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug'], 'rating_avg': avg, 'rating_count': count},
            'reviews': {'data': [review_dto(r) for r in reviews[(page - 1) * 10:page * 10]], 'current_page': page, 'last_page': last}}


@route('POST', r'/api/v1/cart/add')
def cart_add(req):
    user, body = req.user(), req.json()
    p = next((p for p in live_products() if p['id'] == str(body.get('product_id'))), None)
    if p is None:
        raise HttpError(404, 'Produit introuvable.')
    quantity, combination = int(body.get('quantity') or 0), body.get('combination') or None
    cart = user.setdefault('cart', [])
    same = next((i for i in cart if i['product_id'] == p['id'] and i['combination'] == combination
                 and i['variant_id'] == body.get('variant_id')), None)
    if p['pricing_mode'] == 'variants':
        combo = next((c for c in p['combinations'] if c['is_active'] and c['combination'] == combination), None)
        if combo is None:
            raise invalid({'combination': ['Choisissez une combinaison disponible.']})
        stock = combo['stock']
    else:
        stock = p['stock']
    wanted = quantity + (same['quantity'] if same else 0)
    if quantity < 1:
        raise invalid({'quantity': ['La quantité doit être au moins 1.']})
    if stock != -1 and wanted > stock:
        raise invalid({'quantity': ['Stock insuffisant.']})
    if same:
        same['quantity'] = wanted
    else:
        cart.append({'id': int(STATE.new_id()), 'product_id': p['id'], 'quantity': quantity, 'variant_id': body.get('variant_id'),
                     'combination': combination, 'is_express': bool(body.get('is_express')),
                     'express_zone_id': body.get('express_zone_id')})
    return {'success': True, 'message': 'Produit ajouté au panier.', 'cart_count': len(cart)}


# ── Couriers (/api/v1/livreur/*, POST /api/v1/vendor/livreurs) ─────────────
# A vendor creates its shop's couriers; a courier signs in with the shop's slug and gets a bearer
# token (table livreur_tokens: token -> livreur id). livreurs {'id', 'shop_id', 'username', 'name'
# (display name), 'password' (hash), 'phone', 'is_active', 'last_seen_at', 'created_at'}; deliveries
# (one per assigned express order) {'id', 'order_id', 'livreur_id', 'status', 'cash_amount',
# 'assigned_at', 'picked_up_at', 'arrived_at', 'cash_received_at', 'completed_at', 'proof_photo'};
# an express order also holds 'payment_method', 'grand_total', 'items_subtotal', 'delivery_fee',
# 'delivery_lat', 'delivery_lng', 'delivery_instructions' and items {'title', 'quantity', 'price'}.
# POST /__express-order {"shop_slug", "livreur_id", "buyer", "payment_method", "items", "delivery_fee",
# "delivery_lat", "delivery_lng", "delivery_instructions"} is the operator's way to make an express
# order of a shop already assigned to a courier (the vendor's assignment is in the vendor-acct section;
# the buyer's express checkout is in the express section).
# A delivery goes assigned -> en_route -> arrived -> (cash_received, for cash) -> completed.

NEXT_STATUS = {'assigned': ('en_route',), 'en_route': ('arrived',), 'arrived': ('completed',),
               'cash_received': ('completed',)}


def vendor_livreur_dto(l):
    return {'id': l['id'], 'username': l['username'], 'display_name': l['name'], 'phone': l.get('phone'),
            'is_active': l['is_active'], 'last_seen_at': l.get('last_seen_at'),
            'active_deliveries_count': sum(d['livreur_id'] == l['id'] and d['status'] != 'completed'
                                           for d in table('deliveries').values())}


@route('POST', r'/api/v1/vendor/livreurs')
def vendor_livreur_create(req):
    shop = vendor_shop(req)
    if shop is None:
        raise HttpError(403, "Créez d'abord votre boutique.")
    body = req.json()
    username, name = str(body.get('username') or '').strip(), str(body.get('display_name') or '').strip()
    password, errors = str(body.get('password') or ''), {}
    if not re.fullmatch(r'[A-Za-z0-9_.-]{3,50}', username):
        errors['username'] = ["L'identifiant doit contenir de 3 à 50 lettres, chiffres, '.', '_' ou '-'."]
    elif any(l['username'].lower() == username.lower() for l in of_shop(STATE.livreurs, shop)):
        errors['username'] = ['Cet identifiant est déjà pris dans votre boutique.']
    if len(password) < 8:
        errors['password'] = ['Le mot de passe doit contenir au moins 8 caractères.']
    if not name:
        errors['display_name'] = ['Le nom affiché est obligatoire.']
    if errors:
        raise invalid(errors)
    lid = STATE.new_id()
    STATE.livreurs[lid] = {'id': lid, 'shop_id': shop['id'], 'username': username, 'name': name,
                           'password': hash_secret(password), 'phone': str(body.get('phone') or '').strip() or None,
                           'is_active': True, 'last_seen_at': None, 'created_at': now_iso()}
    return 201, {'success': True, 'livreur': vendor_livreur_dto(STATE.livreurs[lid]), 'message': 'Livreur créé.'}


@route('POST', r'/__express-order')
def express_order(req):
    body = req.json()
    shop = next((s for s in STATE.shops.values() if s['slug'] == body.get('shop_slug')), None)
    livreur = STATE.livreurs.get(str(body.get('livreur_id')))
    if shop is None or livreur is None or livreur['shop_id'] != shop['id']:
        raise HttpError(404, 'Boutique ou livreur introuvable.')
    items = [{'title': str(i['title']), 'quantity': int(i['quantity']), 'price': float(i['price'])}
             for i in body.get('items') or []]
    subtotal, fee = round(sum(i['quantity'] * i['price'] for i in items), 2), float(body.get('delivery_fee') or 0)
    oid, did = STATE.new_id(), STATE.new_id()
    STATE.orders[oid] = {'id': oid, 'shop_id': shop['id'], 'order_number': 'EXP-%s' % oid.zfill(6),
                         'buyer': body.get('buyer'), 'status': 'processing', 'total': subtotal + fee, 'currency': 'EUR',
                         'commission': 0, 'items': items, 'is_express': True, 'livreur_id': livreur['id'],
                         'assigned_at': now_iso(), 'created_at': now_iso(),
                         'payment_method': body.get('payment_method') or 'crypto', 'grand_total': subtotal + fee,
                         'items_subtotal': subtotal, 'delivery_fee': fee, 'delivery_lat': body.get('delivery_lat'),
                         'delivery_lng': body.get('delivery_lng'), 'delivery_instructions': body.get('delivery_instructions')}
    table('deliveries')[did] = {'id': did, 'order_id': oid, 'livreur_id': livreur['id'], 'status': 'assigned',
                                'cash_amount': None, 'assigned_at': now_iso(), 'picked_up_at': None, 'arrived_at': None,
                                'cash_received_at': None, 'completed_at': None, 'proof_photo': None}
    return 201, {'order_id': oid, 'order_number': STATE.orders[oid]['order_number'], 'delivery_id': did}


def courier(req):
    """The courier of the request's bearer token, or a 401."""
    auth = req.handler.headers.get('Authorization') or ''
    livreur = STATE.livreurs.get(table('livreur_tokens').get(auth[7:]) if auth.startswith('Bearer ') else None)
    if livreur is None or not livreur['is_active']:
        raise HttpError(401, 'Unauthenticated.')
    livreur['last_seen_at'] = now_iso()
    return livreur


def delivery_dto(d):
    o = STATE.orders[d['order_id']]
    return {**{k: d[k] for k in ('id', 'status', 'cash_amount', 'assigned_at', 'picked_up_at', 'arrived_at',
                                 'cash_received_at', 'completed_at')},
            'has_proof_photo': d['proof_photo'] is not None,
            'proof_photo_thumbnail_url': '/storage/proofs/%s' % d['id'] if d['proof_photo'] else None,
            'order': {'id': o['id'], 'reference_id': o['order_number'],
                      **{k: o[k] for k in ('payment_method', 'grand_total', 'items_subtotal', 'delivery_fee', 'delivery_lat',
                                           'delivery_lng', 'delivery_instructions', 'items')}}}


def own_delivery(req):
    d = table('deliveries').get(req.params['id'])
    if d is None or d['livreur_id'] != courier(req)['id']:
        raise HttpError(404, 'Livraison introuvable.')
    return d


@route('POST', r'/api/v1/livreur/login')
def livreur_login(req):
    body = req.json()
    shop = next((s for s in STATE.shops.values() if s['slug'] == str(body.get('shop_slug') or '').strip()), None)
    username = str(body.get('username') or '').strip().lower()
    livreur = next((l for l in of_shop(STATE.livreurs, shop) if l['username'].lower() == username), None)
    throttle('livreur:' + username)
    if livreur is None or not check_secret(str(body.get('password') or ''), livreur['password']):
        failed('livreur:' + username)
        return 401, {'success': False, 'error': 'Identifiants invalides.'}
    if not livreur['is_active']:
        return 401, {'success': False, 'error': 'Ce compte livreur est désactivé.'}
    token = secrets.token_urlsafe(32)
    table('livreur_tokens')[token] = livreur['id']
    return {'success': True, 'token': token, 'livreur': {'id': livreur['id'], 'username': livreur['username'],
                                                         'display_name': livreur['name'], 'shop_name': shop['name'],
                                                         'is_active': True}}


@route('POST', r'/api/v1/livreur/logout')
def livreur_logout(req):
    courier(req)
    table('livreur_tokens').pop((req.handler.headers.get('Authorization') or '')[7:], None)
    return {'success': True}


@route('GET', r'/api/v1/livreur/deliveries(?P<history>/history)?')
def livreur_deliveries(req):
    me, done = courier(req), bool(req.params['history'])
    mine = [d for d in table('deliveries').values() if d['livreur_id'] == me['id'] and (d['status'] == 'completed') == done]
    return {'deliveries': [delivery_dto(d) for d in sorted(mine, key=lambda d: d['assigned_at'], reverse=True)]}


@route('GET', r'/api/v1/livreur/deliveries/(?P<id>\d+)')
def livreur_delivery(req):
    return {'delivery': delivery_dto(own_delivery(req))}


@route('POST', r'/api/v1/livreur/deliveries/(?P<id>\d+)/status')
def livreur_delivery_status(req):
    d = own_delivery(req)
    status, order = req.json().get('status'), STATE.orders[d['order_id']]
    if status not in NEXT_STATUS.get(d['status'], ()):
        return 422, {'success': False, 'error': 'Étape impossible depuis « %s ».' % d['status']}
    if status == 'completed' and order['payment_method'] == 'cash' and d['status'] != 'cash_received':
        return 422, {'success': False, 'error': "Indiquez d'abord les espèces reçues."}
    d['status'], d[{'en_route': 'picked_up_at', 'arrived': 'arrived_at', 'completed': 'completed_at'}[status]] = status, now_iso()
    order['status'] = {'en_route': 'shipped', 'arrived': 'shipped', 'completed': 'delivered'}[status]
    return {'success': True, 'message': 'Statut mis à jour.'}


@route('POST', r'/api/v1/livreur/deliveries/(?P<id>\d+)/cash-received')
def livreur_cash_received(req):
    d = own_delivery(req)
    order = STATE.orders[d['order_id']]
    amount = req.json().get('amount')
    if order['payment_method'] != 'cash' or d['status'] != 'arrived':
        return 422, {'success': False, 'error': "Aucun paiement en espèces attendu à cette étape."}
    if not isinstance(amount, (int, float)) or amount < 0:
        return 422, {'success': False, 'error': 'Montant invalide.'}
    d.update(status='cash_received', cash_amount=float(amount), cash_received_at=now_iso())
    discrepancy = abs(float(amount) - order['grand_total']) >= 0.01
    return {'success': True, 'discrepancy': discrepancy,
            'message': 'Écart avec le total de la commande.' if discrepancy else 'Espèces enregistrées.'}


@route('POST', r'/api/v1/livreur/deliveries/(?P<id>\d+)/proof-photo')
def livreur_proof_photo(req):
    d = own_delivery(req)
    photo = multipart(req)[1].get('photo')
    if photo is None or not photo[1].startswith('image/') or not photo[2]:
        raise invalid({'photo': ['Une photo est requise.']})
    d['proof_photo'] = {'mime': photo[1], 'data': photo[2], 'created_at': now_iso()}
    return 201, {'success': True, 'message': 'Photo envoyée.',
                 'proof_photo': {'id': d['id'], 'thumbnail_url': '/storage/proofs/%s' % d['id']}}


@route('GET', r'/storage/proofs/(?P<id>\d+)')
def livreur_proof_image(req):
    d = own_delivery(req)
    if d['proof_photo'] is None:
        raise HttpError(404, 'Photo introuvable.')
    return d['proof_photo']['data']


# ── Admin: users, shops, products and featured, orders (/api/v1/admin/...) ──
# The admin's drawer gains the entries of these screens. Bans, a table by id: {'id', 'user' (username),
# 'reason', 'banned_by' (username), 'expires_at' (None: permanent), 'created_at', 'lifted_at'}; a ban
# signs the user out everywhere and sign_in refuses a banned user. Orders are the buyer's ('buyer');
# wallets and wallet transactions, kept by the wallet area, are the user's ('user').

NAVIGATION['admin'] += [('admin_users', 'Users', '/admin/users', 'users', None),
                        ('admin_shops', 'Shops', '/admin/shops', 'building-storefront', None),
                        ('admin_products', 'Products', '/admin/products', 'cube', None),
                        ('admin_orders', 'Orders', '/admin/orders', 'clipboard-document-list', None)]


def active_ban(user):
    """The user's ban in force, or None."""
    now = now_iso()
    return next((b for b in sorted(table('bans').values(), key=lambda b: int(b['id']), reverse=True)
                 if b['user'] == user['username'] and not b['lifted_at'] and (b['expires_at'] is None or b['expires_at'] > now)), None)


def ban_dto(b):
    return {k: b[k] for k in ('id', 'reason', 'banned_by', 'expires_at', 'created_at', 'lifted_at')}


def orders_of_buyer(user):
    return sorted((o for o in STATE.orders.values() if o.get('buyer') == user['username']), key=lambda o: o['created_at'], reverse=True)


def admin_target(req):
    admin_user(req)
    user = next((u for u in STATE.users.values() if u['id'] == req.params['id']), None)
    if user is None:
        raise HttpError(404, 'Utilisateur introuvable.')
    return user


@route('GET', r'/api/v1/admin/users')
def admin_users(req):
    admin_user(req)
    search, role, only_banned = (req.arg('search') or '').strip().lower(), req.arg('role'), req.arg('banned') == '1'
    users = [u for u in sorted(STATE.users.values(), key=lambda u: int(u['id']), reverse=True)
             if search in u['username'].lower() and (not role or u['role'] == role) and (not only_banned or active_ban(u))]
    items, paging = page_of(users, req.arg('page'))
    return {'users': [{'id': u['id'], 'username': u['username'], 'role': u['role'], 'is_banned': active_ban(u) is not None,
                       'orders_count': len(orders_of_buyer(u)), 'created_at': u['created_at']} for u in items],
            'pagination': paging}


@route('GET', r'/api/v1/admin/users/(?P<id>[^/]+)')
def admin_user_detail(req):
    user = admin_target(req)
    name, orders, ban = user['username'], orders_of_buyer(user), active_ban(user)
    shop = next((s for s in STATE.shops.values() if s['owner'] == name), None)
    bans = sorted((b for b in table('bans').values() if b['user'] == name), key=lambda b: int(b['id']), reverse=True)
    return {'user': {'id': user['id'], 'username': name, 'role': user['role'], 'totp_enabled': user['two_factor'],
                     'pgp_public_key': bool(user.get('pgp_public_key')), 'orders_count': len(orders),
                     'reviews_count': sum(r.get('buyer') == name for r in STATE.reviews.values()),
                     'created_at': user['created_at'], 'updated_at': user.get('updated_at', user['created_at'])},
            'wallets': [{'currency': w['currency'], 'balance': float(w.get('balance') or 0), 'pending': float(w.get('pending') or 0)}
                        for w in rows('wallets') if w.get('user') == name],
            'shop': {k: shop[k] for k in ('id', 'name', 'slug', 'is_active', 'is_vacation')} if shop else None,
            'active_ban': ban_dto(ban) if ban else None, 'bans': [ban_dto(b) for b in bans],
            'recent_orders': [{k: o[k] for k in ('id', 'order_number', 'total', 'currency', 'status', 'created_at')} for o in orders[:5]],
            'sessions': [{'ip_hash': None, 'last_activity': None, 'user_agent': None} for s in STATE.sessions.values() if s.get('user') == name],
            'wallet_transactions': [t for t in rows('wallet_transactions') if t.get('user') == name]}


@route('PUT', r'/api/v1/admin/users/(?P<id>[^/]+)/role')
def admin_user_role(req):
    user, role = admin_target(req), str(req.json().get('role') or '')
    if role not in ROLES + ('admin',):
        raise invalid({'role': ["Le rôle choisi n'est pas valide."]})
    user['role'], user['updated_at'] = role, now_iso()
    return {'success': True, 'message': 'Rôle de %s : %s.' % (user['username'], role), 'new_role': role}


@route('POST', r'/api/v1/admin/users/(?P<id>[^/]+)/ban')
def admin_user_ban(req):
    me, user, body = admin_user(req), admin_target(req), req.json()
    reason, duration = str(body.get('reason') or '').strip(), body.get('duration')
    if not reason:
        raise invalid({'reason': ['Le motif est requis.']})
    if user['username'] == me['username']:
        raise HttpError(403, 'Vous ne pouvez pas vous bannir vous-même.')
    if active_ban(user):
        raise invalid({'reason': ['Cet utilisateur est déjà banni.']})
    bid = STATE.new_id()
    table('bans')[bid] = {'id': bid, 'user': user['username'], 'reason': reason, 'banned_by': me['username'],
                          'expires_at': now_iso(time.time() + int(duration)) if duration else None,
                          'created_at': now_iso(), 'lifted_at': None}
    for session in STATE.sessions.values():
        if session.get('user') == user['username']:
            session['user'] = None
    return {'success': True, 'message': '%s est banni.' % user['username']}


@route('DELETE', r'/api/v1/admin/users/(?P<id>[^/]+)/ban')
def admin_user_unban(req):
    user = admin_target(req)
    ban = active_ban(user)
    if ban is None:
        raise HttpError(404, "Cet utilisateur n'est pas banni.")
    ban['lifted_at'] = now_iso()
    return {'success': True, 'message': "%s n'est plus banni." % user['username']}


@route('POST', r'/api/v1/admin/users/(?P<id>[^/]+)/reset-2fa')
def admin_user_reset_2fa(req):
    user = admin_target(req)
    user.update(two_factor=False, totp_secret=None, totp_pending=None, backup_codes=[])
    return {'success': True, 'message': 'La 2FA de %s est désactivée.' % user['username']}


# Shops (/api/v1/admin/shops): a suspended shop ('is_active' false) leaves the home feed with its products.

def reviews_of_shop(shop):
    return [r for r in STATE.reviews.values() if r['shop_id'] == shop['id']]


def admin_shop_summary(shop):
    owner, reviews = STATE.users.get(shop['owner'], {}), reviews_of_shop(shop)
    return {**{k: shop.get(k) for k in ('id', 'name', 'slug', 'is_active', 'is_vacation', 'created_at')},
            'shop_type': owner.get('role', 'vendor'), 'eur_eligible': False,
            'rating_avg': '%.2f' % (sum(r['rating'] for r in reviews) / len(reviews)) if reviews else None,
            'rating_count': len(reviews), 'products_count': len(of_shop(STATE.products, shop)),
            'vendor_username': shop['owner'], 'vendor_id': owner.get('id')}


def admin_shop(req):
    admin_user(req)
    shop = STATE.shops.get(req.params['id'])
    if shop is None:
        raise HttpError(404, 'Boutique introuvable.')
    return shop


@route('GET', r'/api/v1/admin/shops')
def admin_shops(req):
    admin_user(req)
    search, status = (req.arg('search') or '').strip().lower(), req.arg('status')
    shops = [s for s in sorted(STATE.shops.values(), key=lambda s: int(s['id']), reverse=True)
             if (search in s['name'].lower() or search in s['owner'].lower())
             and (status not in ('active', 'inactive') or s['is_active'] == (status == 'active'))]
    items, paging = page_of(shops, req.arg('page'))
    return {'shops': [admin_shop_summary(s) for s in items], 'pagination': paging}


@route('GET', r'/api/v1/admin/shops/(?P<id>[^/]+)')
def admin_shop_detail(req):
    shop = admin_shop(req)
    products = sorted(of_shop(STATE.products, shop), key=lambda p: int(p['id']), reverse=True)
    return {'shop': {**admin_shop_summary(shop), 'description': shop.get('description'),
                     'vacation_message': shop.get('vacation_message'), 'visit_count': shop.get('visit_count', 0),
                     'escrows_holding': sum(e['status'] == 'holding' for e in escrows_of(of_shop(STATE.orders, shop)))},
            'vendor': {'id': STATE.users.get(shop['owner'], {}).get('id'), 'username': shop['owner']},
            'recent_products': [{k: p.get(k) for k in ('id', 'title', 'price', 'is_active', 'created_at')} for p in products[:5]]}


@route('PUT', r'/api/v1/admin/shops/(?P<id>[^/]+)/status')
def admin_shop_status(req):
    shop = admin_shop(req)
    shop['is_active'] = not shop['is_active']
    return {'success': True, 'is_active': shop['is_active'],
            'message': ('La boutique %s est active.' if shop['is_active'] else 'La boutique %s est suspendue.') % shop['name']}


# Products and featured (/api/v1/admin/products): a hidden product ('is_active' false) leaves the home feed;
# featured products carry 'featured_position' (1 first).

def admin_product_summary(p):
    shop, cat = STATE.shops.get(p['shop_id'], {}), table('categories').get(p['category_id'])
    return {**{k: p.get(k) for k in ('id', 'title', 'slug', 'price', 'display_price', 'stock', 'is_active', 'is_digital',
                                      'is_featured', 'featured_position', 'shop_id', 'created_at')},
            'shop_name': shop.get('name'), 'category_name': cat['name'] if cat else None,
            'category_id': str(p['category_id']) if p.get('category_id') is not None else None}


def admin_product(req):
    admin_user(req)
    product = STATE.products.get(req.params['id'])
    if product is None:
        raise HttpError(404, 'Produit introuvable.')
    return product


def featured_in_order():
    return sorted((p for p in STATE.products.values() if p.get('is_featured')), key=lambda p: p.get('featured_position') or 0)


def renumber_featured():
    for n, p in enumerate(featured_in_order(), 1):
        p['featured_position'] = n


@route('GET', r'/api/v1/admin/products')
def admin_products(req):
    admin_user(req)
    search, status, category = (req.arg('search') or '').strip().lower(), req.arg('status'), req.arg('category')
    products = [p for p in sorted(STATE.products.values(), key=lambda p: int(p['id']), reverse=True)
                if search in p['title'].lower() and (status not in ('active', 'inactive') or p['is_active'] == (status == 'active'))
                and (not category or str(p['category_id']) == category)]
    items, paging = page_of(products, req.arg('page'))
    return {'products': [admin_product_summary(p) for p in items], 'pagination': paging,
            'categories': [{'id': str(c['id']), 'name': c['name']} for c in active_categories()]}


@route('PUT', r'/api/v1/admin/products/featured/reorder')
def admin_products_reorder(req):
    admin_user(req)
    items = req.json().get('items') or []
    featured = {p['id'] for p in featured_in_order()}
    if sorted(str(i.get('id')) for i in items) != sorted(featured):
        raise invalid({'items': ['La liste doit contenir chaque produit mis en avant une fois.']})
    for i in items:
        STATE.products[str(i['id'])]['featured_position'] = int(i.get('position') or 0)
    renumber_featured()
    return {'success': True, 'message': 'Ordre des produits mis en avant enregistré.'}


@route('PUT', r'/api/v1/admin/products/(?P<id>[^/]+)/status')
def admin_product_status(req):
    product = admin_product(req)
    product['is_active'] = not product['is_active']
    count_products(product['category_id'])
    return {'success': True, 'is_active': product['is_active'],
            'message': ('%s est visible.' if product['is_active'] else '%s est masqué.') % product['title']}


@route('PUT', r'/api/v1/admin/products/(?P<id>[^/]+)/featured')
def admin_product_featured(req):
    product = admin_product(req)
    product['is_featured'] = not product.get('is_featured')
    product['featured_position'] = len(featured_in_order()) + 1 if product['is_featured'] else None
    renumber_featured()
    return {'success': True, 'is_featured': product['is_featured'], 'featured_position': product['featured_position'],
            'message': ('%s est mis en avant.' if product['is_featured'] else "%s n'est plus mis en avant.") % product['title']}


@route('DELETE', r'/api/v1/admin/products/(?P<id>[^/]+)')
def admin_product_delete(req):
    product = admin_product(req)
    del STATE.products[product['id']]
    count_products(product['category_id'])
    renumber_featured()
    return {'success': True, 'message': '%s est supprimé.' % product['title']}


# Orders (/api/v1/admin/orders): an order's own 'history' [{'status', 'reason', 'changed_by', 'created_at'}],
# its items {'product_id', 'title', 'quantity', 'unit_price'}, its escrows (by 'order_id') and its payment (its
# 'payment_address' and the last chain payment to it, 'payment_tx'). POST /__order makes an order without the buyer's screens.

ORDER_STATUSES = ('pending', 'paid', 'processing', 'partially_shipped', 'shipped', 'delivered', 'completed',
                  'cancelled', 'refunded', 'disputed')
# The statuses an admin may force an order into from each status.
FORCE_TO = {'pending': ('paid', 'cancelled'), 'paid': ('processing', 'cancelled', 'refunded'),
            'processing': ('shipped', 'cancelled', 'refunded'), 'partially_shipped': ('shipped', 'refunded'),
            'shipped': ('delivered', 'refunded'), 'delivered': ('completed', 'refunded'),
            'disputed': ('completed', 'refunded')}


def admin_order_summary(o):
    buyer = find_user(o.get('buyer')) or {}
    return {**{k: o.get(k) for k in ('id', 'order_number', 'total', 'currency', 'crypto_amount', 'status', 'created_at', 'paid_at')},
            'buyer_username': o.get('buyer') or '-', 'buyer_id': buyer.get('id'), 'is_express': bool(o.get('is_express'))}


@route('POST', r'/__order')
def operator_order(req):
    """Operator path: {"shop_id", "buyer", "status", "currency", "items": [{"product_id", "quantity"}], "commission_rate", "is_express"}
    makes an order of those products at their prices, with a holding escrow once it is paid."""
    body = req.json()
    shop, items = STATE.shops.get(str(body.get('shop_id'))), []
    if shop is None or find_user(body.get('buyer')) is None or body.get('status', 'paid') not in ORDER_STATUSES:
        raise HttpError(422, 'Boutique, acheteur ou statut invalide.')
    for i in body.get('items') or []:
        p = STATE.products[str(i['product_id'])]
        items.append({'product_id': p['id'], 'title': p['title'], 'quantity': int(i.get('quantity') or 1), 'unit_price': p['price']})
    subtotal, rate = sum(i['quantity'] * i['unit_price'] for i in items), float(body.get('commission_rate', 5))
    oid, now = STATE.new_id(), now_iso()
    status = body.get('status', 'paid')
    STATE.orders[oid] = {'id': oid, 'shop_id': shop['id'], 'order_number': 'ORD-%06d' % int(oid), 'buyer': body['buyer'],
                         'status': status, 'subtotal': subtotal, 'total': subtotal, 'currency': body.get('currency', 'XMR'),
                         'commission': round(subtotal * rate / 100, 8), 'commission_rate': rate, 'items': items,
                         'is_express': bool(body.get('is_express')), 'livreur_id': None, 'assigned_at': None, 'created_at': now,
                         'paid_at': None if status == 'pending' else now, 'history': [{'status': status, 'reason': None,
                                                                                        'changed_by': None, 'created_at': now}]}
    if status != 'pending':
        eid = STATE.new_id()
        STATE.escrows[eid] = {'id': eid, 'order_id': oid, 'status': 'holding', 'currency': STATE.orders[oid]['currency'],
                              'amount': subtotal, 'released_at': None}
    return 201, {'id': oid, 'order_number': STATE.orders[oid]['order_number']}


def admin_order(req):
    admin_user(req)
    order = STATE.orders.get(req.params['id'])
    if order is None:
        raise HttpError(404, 'Commande introuvable.')
    return order


@route('GET', r'/api/v1/admin/orders')
def admin_orders(req):
    admin_user(req)
    search, status, currency = (req.arg('search') or '').strip().lower(), req.arg('status'), req.arg('currency')
    every = sorted(STATE.orders.values(), key=lambda o: int(o['id']), reverse=True)
    orders = [o for o in every if (search in o['order_number'].lower() or search in (o.get('buyer') or '').lower())
              and (not status or o['status'] == status) and (not currency or o['currency'] == currency)]
    items, paging = page_of(orders, req.arg('page'))
    return {'orders': [admin_order_summary(o) for o in items], 'pagination': paging,
            'status_counts': {s: sum(o['status'] == s for o in every) for s in ORDER_STATUSES},
            'statuses': list(ORDER_STATUSES), 'currencies': sorted({o['currency'] for o in every})}


@route('GET', r'/api/v1/admin/orders/(?P<id>[^/]+)')
def admin_order_detail(req):
    order = admin_order(req)
    shop, commission = STATE.shops.get(order['shop_id'], {}), commission_in_currency(order)
    return {'order': {**admin_order_summary(order), 'subtotal': order.get('subtotal', order['total']),
                      'commission_rate': order.get('commission_rate', 0.0), 'commission_amount': order.get('commission') or 0.0,
                      'discount_amount': 0.0, 'shipping_total': 0.0, 'payment_method': order['currency'].lower()},
            'items': [{'id': '%s-%d' % (order['id'], n), 'title': i.get('title', ''), 'quantity': i['quantity'],
                       'unit_price': i.get('unit_price', 0.0), 'total': i['quantity'] * i.get('unit_price', 0.0)}
                      for n, i in enumerate(order['items'])],
            'status_history': order.get('history', []),
            'escrows': [{'id': e['id'], 'shop_name': shop.get('name', '-'), 'amount': float(e['amount']), 'currency': e['currency'],
                         'vendor_amount': float(e['amount']) - commission, 'commission_amount': commission,
                         'status': e['status'], 'auto_release_at': None, 'has_dispute': e['status'] == 'disputed', 'dispute_id': None}
                        for e in escrows_of([order])],
            'allowed_status_transitions': list(FORCE_TO.get(order['status'], ())),
            'deposit_address': order.get('payment_address'),
            'transactions': [{'id': tx['txid'], 'type': 'deposit', 'type_label': 'Dépôt', 'amount': order['received'],
                              'currency': order['currency'], 'status': 'confirmed' if order['paid_at'] else 'detected',
                              'status_label': 'Confirmé' if order['paid_at'] else 'Détecté', 'txid': tx['txid'],
                              'address': order['payment_address'], 'confirmations': tx['confirmations'],
                              'confirmations_required': 1, 'confirmed_at': order['paid_at']}
                             for tx in [order.get('payment_tx')] if tx]}


@route('PUT', r'/api/v1/admin/orders/(?P<id>[^/]+)/status')
def admin_order_status(req):
    me, order, body = admin_user(req), admin_order(req), req.json()
    status, reason = str(body.get('status') or ''), str(body.get('reason') or '').strip()
    if status not in FORCE_TO.get(order['status'], ()):
        raise invalid({'status': ['Une commande %s ne peut pas passer à %s.' % (order['status'], status or '?')]})
    if not reason:
        raise invalid({'reason': ['Le motif est requis.']})
    order['status'] = status
    order.setdefault('history', []).append({'status': status, 'reason': reason, 'changed_by': me['username'], 'created_at': now_iso()})
    for e in escrows_of([order]):
        if e['status'] == 'holding' and status in ('completed', 'refunded', 'cancelled'):
            e['status'] = 'released' if status == 'completed' else 'refunded'
            e['released_at'] = now_iso() if status == 'completed' else None
    return {'success': True, 'message': 'Commande %s : %s.' % (order['order_number'], status)}


# --- browse ---
# A buyer's review of the shop of one of its delivered or completed orders (ReviewApi.submitReview:
# POST /api/v1/orders/{id}/review/{shopId}), one per order; the shop pages show it (reviews: see the browse block).

@route('POST', r'/api/v1/orders/(?P<id>[^/]+)/review/(?P<shop>[^/]+)')
def browse_review_submit(req):
    user, body = req.user(), req.json()
    order = STATE.orders.get(req.params['id'])
    if order is None or order.get('buyer') != user['username'] or str(order['shop_id']) != req.params['shop']:
        raise HttpError(404, 'Commande introuvable.')
    if order['status'] not in SOLD:
        raise HttpError(422, "La commande n'est pas encore livrée.")
    if any(r.get('order_id') == order['id'] for r in STATE.reviews.values()):
        raise HttpError(422, 'Vous avez déjà donné votre avis sur cette commande.')
    rating, comment = body.get('rating'), str(body.get('comment') or '').strip()
    if not isinstance(rating, int) or not 1 <= rating <= 5:
        raise invalid({'rating': ['La note va de 1 à 5.']})
    if not comment:
        raise invalid({'comment': ['Le commentaire est requis.']})
    rid = STATE.new_id()
    STATE.reviews[rid] = {'id': rid, 'shop_id': order['shop_id'], 'order_id': order['id'], 'rating': rating,
                          'title': str(body.get('title') or '').strip() or None, 'comment': comment,
                          'is_anonymous': bool(body.get('is_anonymous')), 'buyer': user['username'], 'reply': None,
                          'created_at': now_iso()}
    review = STATE.reviews[rid]
    return 201, {'success': True, 'message': 'Merci pour votre avis.',
                 'review': {k: review[k] for k in ('id', 'rating', 'title', 'comment', 'is_anonymous', 'created_at')}}



@route('GET', r'/api/v2/embeds/resolve')
def browse_embed_resolve(req):
    """A product's or shop's embed (EmbedApi.resolve), which the conversation picker sends as a message."""
    req.user()
    kind, slug = req.arg('type'), req.arg('slug')
    if kind == 'product':
        p = next((p for p in live_products() if p['slug'] == slug), None)
        if p is None:
            raise HttpError(404, 'Produit introuvable.')
        title, image, price = p['title'], p['primary_image_url'], '%.2f \u20ac' % effective_price(p)
    elif kind == 'shop':
        shop = public_shop(slug)
        title, image, price = shop['name'], shop.get('avatar_image'), None
    else:
        raise invalid({'type': ['Type de contenu inconnu.']})
    return {'embed': {'embed_type': kind, 'entity_slug': slug, 'title': title, 'image_url': image, 'price_label': price}}

# --- vendor-shop ---
# The product form's fields, checked the same way for a create and an update (VendorProductApi.createProduct
# and updateProduct), and the update: the create form's multipart fields, plus new_images[i], delete_images,
# image_order and primary_image_id.

def vendor_shop_product_values(fields, files, image_field):
    """The product's stored values from the form's fields, and the names of its new image parts in order; a 422 lists each refused field."""
    errors, mode = {}, fields.get('pricing_mode') or 'simple'
    title = (fields.get('title') or '').strip()
    if not 3 <= len(title) <= 200:
        errors['title'] = ['Le titre doit contenir de 3 à 200 caractères.']
    category_id = number(fields, 'category_id', errors, int)
    if category_id is not None and category_id not in table('categories'):
        errors['category_id'] = ["Cette catégorie n'existe pas."]
    if not (fields.get('description') or '').strip():
        errors['description'] = ['La description est requise.']
    if mode not in ('simple', 'variants'):
        errors['pricing_mode'] = ['Mode de prix invalide.']
    price = number(fields, 'price', errors, required=mode == 'simple') or 0.0
    # A stock of -1 is unlimited.
    stock = -1 if (fields.get('stock') or '').strip() == '-1' else number(fields, 'stock', errors, int, required=mode == 'simple') or 0
    combinations = json_field(fields, 'combinations', [])
    if mode == 'variants' and not combinations:
        errors['combinations'] = ['Ajoutez au moins une combinaison.']
    prefix = image_field + '['
    images = sorted((k for k in files if k.startswith(prefix)), key=lambda k: int(k[len(prefix):-1]))
    for k in images:
        if not files[k][1].startswith('image/'):
            errors[k] = ['Ce fichier doit être une image.']
    if errors:
        raise invalid(errors)
    live = [c for c in combinations if c.get('is_active', True)]
    # A combination's stock of -1 is unlimited, and so is then the product's.
    live_stock = [int(c.get('stock') or 0) for c in live]
    slow = fields.get('is_slow_delivery') == '1'
    return dict(
        title=title, description=fields['description'].strip(), category_id=category_id, pricing_mode=mode,
        price=float(price), stock=(-1 if -1 in live_stock else sum(live_stock)) if mode == 'variants' else int(stock),
        display_price=min((float(c.get('price') or 0) for c in live), default=None) if mode == 'variants' else None,
        cost_price=float(fields['cost_price']) if fields.get('cost_price') else None,
        is_active=fields.get('is_active', '1') == '1', is_digital=fields.get('is_digital') == '1',
        ships_from=fields.get('ships_from') or None, ships_to=json_field(fields, 'ships_to', []),
        weight_grams=int(fields['weight_grams']) if fields.get('weight_grams') else None,
        attributes=[{'name': a.get('name', ''), 'values': list(a.get('values') or [])} for a in json_field(fields, 'attributes', [])],
        combinations=[{'combination': dict(c.get('combination') or {}), 'price': float(c.get('price') or 0),
                       'stock': int(c.get('stock') or 0), 'is_active': bool(c.get('is_active', True)),
                       'cost_price': float(c['cost_price']) if c.get('cost_price') not in (None, '') else None} for c in combinations],
        variants=[{'id': int(v.get('id') or STATE.new_id()), 'name': v.get('name', ''), 'price_modifier': float(v.get('price_modifier') or 0),
                   'stock': int(v.get('stock') or 0)} for v in json_field(fields, 'variants', [])],
        express_zone_ids=json_field(fields, 'express_zone_ids', []), tier_type=fields.get('tier_type') or None,
        price_tiers=[{'id': int(STATE.new_id()), 'sku_id': t.get('sku_id'), 'min_quantity': int(t.get('min_quantity') or 0),
                      'value': float(t.get('value') or 0)} for t in json_field(fields, 'price_tiers', [])],
        is_slow_delivery=slow,
        strikethrough_price=float(fields['strikethrough_price']) if slow and fields.get('strikethrough_price') else None), images


@route('POST', r'/api/v1/vendor/products/(?P<id>[^/]+)/update')
def vendor_shop_product_update(req):
    product = own_product(req)
    fields, files = multipart(req)
    values, new = vendor_shop_product_values(fields, files, 'new_images')
    old_category = product['category_id']
    gone = set(json_field(fields, 'delete_images', []))
    images = [i for i in product['images'] if i['id'] not in gone]
    for iid in gone:
        table('images').pop(iid, None)
    order = json_field(fields, 'image_order', [])
    images.sort(key=lambda i: order.index(i['id']) if i['id'] in order else len(order))
    for k in new:
        iid = int(STATE.new_id())
        table('images')[iid] = {'data': files[k][2], 'mime': files[k][1], 'product_id': product['id']}
        images.append({'id': iid, 'url': '/storage/products/%d' % iid, 'is_primary': False})
    primary = int(fields['primary_image_id']) if fields.get('primary_image_id') else None
    if primary not in [i['id'] for i in images]:
        primary = next((i['id'] for i in images if i['is_primary']), images[0]['id'] if images else None)
    for i in images:
        i['is_primary'] = i['id'] == primary
    first = next((i['url'] for i in images if i['is_primary']), None)
    product.update(values, images=images, primary_image_url=first, thumbnail_url=first)
    if 'digital_file' in files:
        f = files['digital_file']
        product['digital_file'] = {'original_filename': f[0], 'file_size': len(f[2]), 'mime_type': f[1]}
    count_products(old_category)
    count_products(values['category_id'])
    return {'success': True, 'message': 'Produit mis à jour.', 'product_id': product['id']}


# --- messaging-threads ---
# Pinned messages (a flag on the message, seen by every member) and the user's bookmarks of messages.

@route('POST', r'/api/v2/threads/(?P<id>\d+)/messages/(?P<mid>\d+)/pin')
@route('DELETE', r'/api/v2/threads/(?P<id>\d+)/messages/(?P<mid>\d+)/pin')
def thread_message_pin(req):
    m, _ = own_message(req)
    if m['is_deleted']:
        raise HttpError(422, 'Un message supprimé ne peut pas être épinglé.')
    m.update(is_pinned=req.method == 'POST', updated_at=stamp())
    STATE.changed.notify_all()
    return {'success': True}


@route('GET', r'/api/v2/threads/(?P<id>\d+)/pinned')
def thread_pinned_messages(req):
    thread, username = my_thread(req)
    return {'messages': [message_dto(m, username) for m in thread_messages(thread) if m.get('is_pinned') and not m['is_deleted']]}


@route('DELETE', r'/api/v2/threads/(?P<id>\d+)/mute')
def thread_unmute(req):
    thread, username = my_thread(req)
    thread['members'][username].update(is_muted=False, muted_until=None)
    return {'success': True}


def thread_bookmarks():
    if not hasattr(STATE, 'bookmarks'):
        STATE.bookmarks = []
    return STATE.bookmarks


@route('POST', r'/api/v2/bookmarks')
def thread_bookmark_add(req):
    body = req.json()
    req.params.update(id=str(body.get('thread_id') or ''), mid=str(body.get('message_id') or ''))
    m, username = own_message(req)
    mine = thread_bookmarks()
    if any(b['owner'] == username and b['message_id'] == m['id'] for b in mine):
        raise invalid({'message_id': ['Ce message est déjà dans vos favoris.']})
    mine.append({'id': STATE.new_id(), 'owner': username, 'thread_id': m['thread_id'], 'message_id': m['id'],
                 'note': body.get('note'), 'created_at': stamp()})
    return 201, {'success': True}


@route('GET', r'/api/v2/bookmarks')
def thread_bookmark_list(req):
    username = req.user()['username']
    return {'bookmarks': [{k: v for k, v in b.items() if k != 'owner'} for b in thread_bookmarks() if b['owner'] == username]}


@route('DELETE', r'/api/v2/bookmarks/(?P<id>\d+)')
def thread_bookmark_remove(req):
    username = req.user()['username']
    STATE.bookmarks = [b for b in thread_bookmarks() if not (b['id'] == req.params['id'] and b['owner'] == username)]
    return {'success': True}



@route('POST', r'/api/v2/link-preview')
def thread_link_preview(req):
    """The preview of a link to a page of this site (a shop or a product), built from what that page shows; the
    stand-in reaches no other host, so a link elsewhere has no preview."""
    req.user()
    url = str(req.json().get('url') or '').strip()
    parts = urlsplit(url)
    if parts.scheme not in ('http', 'https') or not parts.netloc:
        raise invalid({'url': ['Lien invalide.']})
    found = re.fullmatch(r'/(shops|products)/([^/]+)/?', parts.path)
    page = None
    if found and parts.netloc == req.handler.headers.get('Host'):
        kind, slug = found.groups()
        table_ = STATE.shops if kind == 'shops' else STATE.products
        page = next((x for x in table_.values() if x['slug'] == slug and x.get('is_active', True)), None)
    if page is None:
        raise HttpError(422, 'Aperçu indisponible pour ce lien.')
    return {'url': url, 'title': page.get('name') or page.get('title'), 'description': page.get('description')}

# --- admin-users ---
# Admin categories: one category, its update and its delete (the list and the create stand with the vendor's catalogue).

NAVIGATION['admin'] += [('admin_categories', 'Categories', '/admin/categories', 'tag', None)]


def admin_category(req):
    admin_user(req)
    cat = table('categories').get(int(req.params['id']))
    if cat is None:
        raise HttpError(404, 'Catégorie introuvable.')
    return cat


@route('GET', r'/api/v1/admin/categories/(?P<id>\d+)')
def admin_category_detail(req):
    cat = admin_category(req)
    return {'category': admin_category_dto(cat), 'parents': [{'id': c['id'], 'name': c['name']} for c in table('categories').values()
                                                             if c['parent_id'] is None and c['id'] != cat['id']]}


@route('PUT', r'/api/v1/admin/categories/(?P<id>\d+)')
def admin_category_update(req):
    cat, body, cats = admin_category(req), req.json(), table('categories')
    name, parent = str(body.get('name') or '').strip(), body.get('parent_id')
    slug = str(body.get('slug') or '').strip() or cat['slug']
    errors = {}
    if not 2 <= len(name) <= 100:
        errors['name'] = ['Le nom doit contenir de 2 à 100 caractères.']
    if not re.fullmatch(r'[a-z0-9-]+', slug) or any(c['slug'] == slug and c['id'] != cat['id'] for c in cats.values()):
        errors['slug'] = ['Ce slug est invalide ou déjà pris.']
    if parent is not None and (parent not in cats or parent == cat['id']):
        errors['parent_id'] = ["La catégorie parente n'est pas valide."]
    if errors:
        raise invalid(errors)
    cat.update(name=name, slug=slug, parent_id=parent, sort_order=int(body.get('sort_order') or 0),
               is_active=bool(body.get('is_active', True)), is_featured=parent is None)
    return {'success': True, 'message': 'Catégorie enregistrée.', 'category': admin_category_dto(cat)}


@route('DELETE', r'/api/v1/admin/categories/(?P<id>\d+)')
def admin_category_delete(req):
    cat = admin_category(req)
    dto = admin_category_dto(cat)
    if dto['product_count'] or dto['has_children']:
        raise HttpError(422, 'Cette catégorie contient des produits ou des sous-catégories.')
    del table('categories')[cat['id']]
    return {'success': True, 'message': 'Catégorie supprimée.'}


# Admin escrows: the escrows of every order by state (an order's forced status releases or refunds its escrow).

NAVIGATION['admin'] += [('admin_escrows', 'Escrows', '/admin/escrows', 'lock-closed', None)]


@route('GET', r'/api/v1/admin/escrows')
def admin_escrows(req):
    admin_user(req)
    search, status = (req.arg('search') or '').strip().lower(), req.arg('status')
    every = []
    for e in sorted(STATE.escrows.values(), key=lambda e: int(e['id']), reverse=True):
        order = STATE.orders[e['order_id']]
        shop = STATE.shops.get(order['shop_id'], {})
        commission = commission_in_currency(order)
        every.append({'id': e['id'], 'order_id': order['id'], 'order_number': order['order_number'], 'shop_name': shop.get('name', '-'),
                      'shop_id': shop.get('id'), 'buyer_username': order.get('buyer') or '-', 'amount': float(e['amount']),
                      'currency': e['currency'], 'vendor_amount': float(e['amount']) - commission,
                      'commission_rate': order.get('commission_rate', 0.0), 'commission_amount': commission, 'status': e['status'],
                      'is_express': order.get('is_express', False), 'released_at': e.get('released_at'),
                      'has_dispute': e['status'] == 'disputed', 'created_at': order['created_at']})
    items = [e for e in every if (not status or e['status'] == status)
             and (search in e['order_number'].lower() or search in e['buyer_username'].lower())]
    page, paging = page_of(items, req.arg('page'))
    counts = {k: sum(e['status'] == k for e in every) for k in ('holding', 'disputed', 'released', 'refunded')}
    return {'escrows': page, 'pagination': paging, 'counts': {'total': len(every), **counts},
            'statuses': ['holding', 'disputed', 'released', 'refunded']}


# Review reports: a signed-in user reports a review (POST /api/v1/reviews/{id}/report); table review_reports
# {'id', 'review_id', 'reporter', 'reason', 'description', 'status' (pending, reviewed, dismissed, actioned), 'reviewed_by',
# 'reviewed_at', 'created_at'}. The admin keeps the review (dismisses the report) or hides it (its pending reports are
# actioned); a hidden review ('is_hidden', 'hidden_reason') leaves the shop's pages.

NAVIGATION['admin'] += [('admin_review_reports', 'Review reports', '/admin/reviews/reports', 'star', None)]
REPORT_STATES = ('pending', 'reviewed', 'dismissed', 'actioned')


@route('POST', r'/api/v1/reviews/(?P<id>[^/]+)/report')
def review_report_create(req):
    user, body = req.user(), req.json()
    review = STATE.reviews.get(req.params['id'])
    if review is None:
        raise HttpError(404, 'Avis introuvable.')
    reason = str(body.get('reason') or '').strip()
    if not reason:
        raise invalid({'reason': ['Le motif est requis.']})
    reports = table('review_reports')
    if any(r['review_id'] == review['id'] and r['reporter'] == user['username'] and r['status'] == 'pending' for r in reports.values()):
        raise invalid({'reason': ['Vous avez déjà signalé cet avis.']})
    rid = STATE.new_id()
    reports[rid] = {'id': rid, 'review_id': review['id'], 'reporter': user['username'], 'reason': reason,
                    'description': str(body.get('description') or '').strip() or None, 'status': 'pending',
                    'reviewed_by': None, 'reviewed_at': None, 'created_at': now_iso()}
    return 201, {'success': True, 'message': 'Avis signalé.'}


def admin_report_dto(r):
    review = STATE.reviews[r['review_id']]
    shop = STATE.shops.get(review['shop_id'], {})
    return {'id': r['id'], 'reason': r['reason'], 'reason_label': r['reason'], 'description': r['description'], 'status': r['status'],
            'status_label': r['status'], 'reported_by_username': r['reporter'], 'reviewed_by_username': r['reviewed_by'],
            'created_at': r['created_at'], 'reviewed_at': r['reviewed_at'],
            'review': {'id': review['id'], 'rating': review['rating'], 'title': review.get('title'), 'comment': review.get('comment'),
                       'buyer_username': review.get('buyer') or '-', 'shop_name': shop.get('name', '-'), 'shop_id': shop.get('id'),
                       'is_hidden': bool(review.get('is_hidden')), 'hidden_reason': review.get('hidden_reason'),
                       'is_anonymous': bool(review.get('is_anonymous')), 'vendor_reply': review.get('reply'),
                       'created_at': review['created_at']}}


@route('GET', r'/api/v1/admin/reviews/reports')
def admin_review_reports(req):
    admin_user(req)
    search, status = (req.arg('search') or '').strip().lower(), req.arg('status')
    every = sorted(table('review_reports').values(), key=lambda r: int(r['id']), reverse=True)
    found = [r for r in every if (not status or r['status'] == status)
             and (search in r['reporter'].lower() or search in (STATE.reviews[r['review_id']].get('comment') or '').lower())]
    page, paging = page_of(found, req.arg('page'))
    return {'reports': [admin_report_dto(r) for r in page], 'pagination': paging,
            'counts': {'total': len(every), **{k: sum(r['status'] == k for r in every) for k in REPORT_STATES}},
            'statuses': list(REPORT_STATES)}


def admin_review(req):
    me = admin_user(req)
    review = STATE.reviews.get(req.params['id'])
    if review is None:
        raise HttpError(404, 'Avis introuvable.')
    return me, review


@route('PUT', r'/api/v1/admin/reviews/(?P<id>[^/]+)/hide')
def admin_review_hide(req):
    me, review = admin_review(req)
    reason = str(req.json().get('reason') or '').strip()
    if not reason:
        raise invalid({'reason': ['Le motif est requis.']})
    review.update(is_hidden=True, hidden_reason=reason)
    for r in table('review_reports').values():
        if r['review_id'] == review['id'] and r['status'] == 'pending':
            r.update(status='actioned', reviewed_by=me['username'], reviewed_at=now_iso())
    return {'success': True, 'message': 'Avis masqué.'}


@route('PUT', r'/api/v1/admin/reviews/(?P<id>[^/]+)/unhide')
def admin_review_unhide(req):
    _, review = admin_review(req)
    review.update(is_hidden=False, hidden_reason=None)
    return {'success': True, 'message': 'Avis de nouveau visible.'}


@route('PUT', r'/api/v1/admin/reviews/reports/(?P<id>[^/]+)')
def admin_review_report_resolve(req):
    me = admin_user(req)
    report = table('review_reports').get(req.params['id'])
    if report is None:
        raise HttpError(404, 'Signalement introuvable.')
    status = str(req.json().get('status') or '')
    if status not in REPORT_STATES[1:]:
        raise invalid({'status': ["Ce statut n'est pas valide."]})
    report.update(status=status, reviewed_by=me['username'], reviewed_at=now_iso())
    return {'success': True, 'message': 'Signalement traité.'}
# --- vendor-zones ---
# The vendor's couriers: list, change (display name, phone, password, active) and delete; a
# deactivated courier can no longer sign in (livreur_login) nor use its token (courier).

def own_livreur(req):
    shop, livreur = vendor_shop(req), STATE.livreurs.get(req.params['id'])
    if shop is None or livreur is None or livreur['shop_id'] != shop['id']:
        raise HttpError(404, 'Livreur introuvable.')
    return livreur


@route('GET', r'/api/v1/vendor/livreurs')
def vendor_livreur_list(req):
    livreurs = sorted(of_shop(STATE.livreurs, vendor_shop(req)), key=lambda l: l['created_at'])
    return {'livreurs': [vendor_livreur_dto(l) for l in livreurs]}


@route('PUT', r'/api/v1/vendor/livreurs/(?P<id>[^/]+)')
def vendor_livreur_update(req):
    livreur, body = own_livreur(req), req.json()
    if body.get('display_name') is not None and not str(body['display_name']).strip():
        raise invalid({'display_name': ['Le nom affiché est obligatoire.']})
    if body.get('password') is not None and len(str(body['password'])) < 8:
        raise invalid({'password': ['Le mot de passe doit contenir au moins 8 caractères.']})
    if body.get('display_name') is not None:
        livreur['name'] = str(body['display_name']).strip()
    if body.get('phone') is not None:
        livreur['phone'] = str(body['phone']).strip() or None
    if body.get('password') is not None:
        livreur['password'] = hash_secret(str(body['password']))
    if body.get('is_active') is not None:
        livreur['is_active'] = bool(body['is_active'])
    return {'success': True, 'livreur': vendor_livreur_dto(livreur), 'message': 'Livreur modifié.'}


@route('DELETE', r'/api/v1/vendor/livreurs/(?P<id>[^/]+)')
def vendor_livreur_delete(req):
    livreur = own_livreur(req)
    del STATE.livreurs[livreur['id']]
    for token in [t for t, lid in table('livreur_tokens').items() if lid == livreur['id']]:
        del table('livreur_tokens')[token]
    return {'success': True, 'livreur': vendor_livreur_dto(livreur), 'message': 'Livreur supprimé.'}

# The vendor's promo codes (VendorPromoApi): list, detail with its use stats, change, delete; a code is
# refused when its value is not positive, a percentage above 100, or it ends before it starts.
# Its uses are the paid orders that carry it (orders' 'promo_code').

def vendor_promo_check(body):
    value = float(body.get('value') or 0)
    if value <= 0 or (body.get('type') == 'percentage' and value > 100):
        raise invalid({'value': ['La réduction doit être positive, et un pourcentage ne peut dépasser 100.']})
    if body.get('starts_at') and body.get('expires_at') and str(body['expires_at']) < str(body['starts_at']):
        raise invalid({'expires_at': ["La date d'expiration précède la date de début."]})


def vendor_promo_extra(body):
    return {'starts_at': body.get('starts_at'), 'applies_to': body.get('applies_to') or 'all',
            'usage_per_user': int(body.get('usage_per_user') or 1)}


def vendor_promo_own(req):
    shop, promo = vendor_shop(req), STATE.promo_codes.get(req.params['id'])
    if shop is None or promo is None or promo['shop_id'] != shop['id']:
        raise HttpError(404, 'Code promo introuvable.')
    return promo


def vendor_promo_dto(promo):
    return {k: promo.get(k) for k in ('id', 'code', 'type', 'value', 'min_order_amount', 'max_discount', 'applies_to',
                                      'usage_limit', 'usage_per_user', 'starts_at', 'expires_at', 'is_active')}


@route('GET', r'/api/v1/vendor/promo-codes')
def vendor_promo_list(req):
    args = {k: v[0] for k, v in req.query.items()}
    promos = sorted(of_shop(STATE.promo_codes, vendor_shop(req)), key=lambda p: p['id'], reverse=True)
    if args.get('active') in ('true', 'false'):
        promos = [p for p in promos if p['is_active'] == (args['active'] == 'true')]
    items, paging = page_of(promos, args.get('page'))
    return {'promo_codes': [vendor_promo_dto(p) for p in items], 'pagination': paging}


@route('GET', r'/api/v1/vendor/promo-codes/(?P<id>[^/]+)')
def vendor_promo_detail(req):
    promo = vendor_promo_own(req)
    orders = [o for o in STATE.orders.values() if o.get('promo_code') == promo['code'] and o.get('status') != 'pending']
    total = round(sum(float(o.get('discount') or 0) for o in orders), 2)
    limit = promo.get('usage_limit')
    return {'promo_code': vendor_promo_dto(promo),
            'stats': {'total_usages': len(orders), 'total_discount': total, 'unique_users': len({o.get('buyer') for o in orders}),
                      'average_discount': round(total / len(orders), 2) if orders else 0.0,
                      'remaining_uses': max(0, int(limit) - promo['used']) if limit else None}}


@route('PUT', r'/api/v1/vendor/promo-codes/(?P<id>[^/]+)')
def vendor_promo_update(req):
    promo, body = vendor_promo_own(req), req.json()
    code = str(body.get('code') or '').strip().upper()
    if not code or body.get('type') not in ('percentage', 'fixed'):
        raise invalid({'code': ['Code et type requis.']})
    if any(p['code'] == code and p['id'] != promo['id'] for p in STATE.promo_codes.values()):
        raise invalid({'code': ['Ce code existe déjà.']})
    vendor_promo_check(body)
    promo.update({'code': code, 'type': body['type'], 'value': float(body['value']), 'min_order_amount': body.get('min_order_amount'),
                  'max_discount': body.get('max_discount'), 'usage_limit': body.get('usage_limit'),
                  'is_active': bool(body.get('is_active', True)), 'expires_at': body.get('expires_at'), **vendor_promo_extra(body)})
    return {'success': True, 'message': 'Code promo modifié.', 'promo_code': {'id': promo['id'], 'code': code}}


@route('DELETE', r'/api/v1/vendor/promo-codes/(?P<id>[^/]+)')
def vendor_promo_delete(req):
    promo = vendor_promo_own(req)
    del STATE.promo_codes[promo['id']]
    return {'success': True, 'message': 'Code promo supprimé.'}

# The shop's side of pickups (VendorPickupApi): its confirmations still waiting, and a confirmation by the
# client's QR token, under the same rules as pickup_confirm_code.

@route('GET', r'/api/v1/vendor/pickup/pending')
def vendor_pickup_pending(req):
    shop = vendor_shop(req)
    waiting = [(o, c) for o in STATE.orders.values() for c in o.get('pickup_confirmations', [])
               if shop and c['shop_id'] == shop['id'] and not c['confirmed_at']]
    return {'pending_pickups': [{'id': c['id'], 'order_id': o['id'], 'order_number': o['order_number'], 'short_code': c['short_code'],
                                 'expires_at': c['expires_at'], 'payment_method': o.get('payment_method') or 'crypto',
                                 'total': float(o.get('total') or 0), 'items_count': sum(int(i.get('quantity') or 1) for i in o['items'])}
                                for o, c in waiting]}


@route('POST', r'/api/v1/vendor/pickup/confirm-qr')
def vendor_pickup_confirm_qr(req):
    shop, token = vendor_shop(req), str(req.json().get('qr_token') or '')
    found = next(((o, c) for o in STATE.orders.values() for c in o.get('pickup_confirmations', [])
                  if shop and c['shop_id'] == shop['id'] and token and c['qr_token'] == token), None)
    if found is None:
        return 422, {'success': False, 'error': 'Code QR inconnu pour cette boutique.'}
    order, c = found
    if c['confirmed_at'] or c['expires_at'] < now_iso():
        return 422, {'success': False, 'error': 'Ce code a déjà servi ou a expiré.'}
    c.update(confirmed_at=now_iso(), confirmed_by=req.user()['username'])
    if all(x['confirmed_at'] for x in order['pickup_confirmations']):
        buyer_order_step(order, 'delivered')
    return {'success': True, 'message': 'Retrait confirmé.', 'order_number': order['order_number']}

# The vendor's standard shipping zones (VendorShippingZoneApi): list with the countries a zone can name
# (CHECKOUT_COUNTRIES), one zone, change, delete; creation is cart_orders_zone_create.

def vendor_zone_own(req):
    shop, zone = vendor_shop(req), STATE.zones.get(req.params['id'])
    if shop is None or zone is None or zone['shop_id'] != shop['id']:
        raise HttpError(404, 'Zone introuvable.')
    return zone


@route('GET', r'/api/v1/vendor/shipping-zones')
def vendor_zone_list(req):
    return {'zones': [z for z in of_shop(STATE.zones, vendor_shop(req)) if z.get('type') != 'express'],
            'available_countries': CHECKOUT_COUNTRIES}


@route('GET', r'/api/v1/vendor/shipping-zones/(?P<id>[^/]+)')
def vendor_zone_detail(req):
    return {'zone': vendor_zone_own(req)}


@route('PUT', r'/api/v1/vendor/shipping-zones/(?P<id>[^/]+)')
def vendor_zone_update(req):
    zone, body = vendor_zone_own(req), req.json()
    name, countries = str(body.get('name') or '').strip(), [str(c).upper() for c in body.get('countries') or []]
    if not name or not countries:
        raise invalid({'name' if not name else 'countries': ['Le nom et au moins un pays sont requis.']})
    zone.update(name=name, countries=countries, rate=float(body.get('rate') or 0), is_active=bool(body.get('is_active', True)))
    return {'success': True, 'zone': zone}


@route('DELETE', r'/api/v1/vendor/shipping-zones/(?P<id>[^/]+)')
def vendor_zone_delete(req):
    zone = vendor_zone_own(req)
    del STATE.zones[zone['id']]
    return {'success': True}

# Express and pickup zones (VendorExpressZoneApi): a circle (centre, radius in metres) with a surcharge and
# its weekly slots, kept among the shop's zones as type 'express' (no countries: standard checkout skips them).

EXPRESS_ZONE_FIELDS = ('name', 'center_lat', 'center_lng', 'radius_meters', 'surcharge', 'pickup_surcharge', 'is_active',
                       'supports_pickup', 'pickup_lat', 'pickup_lng', 'pickup_window_hours', 'pickup_description')


def vendor_express_zone_read(body):
    name = str(body.get('name') or '').strip()
    try:
        lat, lng, radius = float(body['center_lat']), float(body['center_lng']), int(body['radius_meters'])
    except (KeyError, TypeError, ValueError):
        raise invalid({'center_lat': ['Centre et rayon requis.']})
    if not name or not (-90 <= lat <= 90 and -180 <= lng <= 180) or not 1000 <= radius <= 50000:
        raise invalid({'name' if not name else 'radius_meters': ['Nom, centre et rayon (1 à 50 km) requis.']})
    return {k: body.get(k) for k in EXPRESS_ZONE_FIELDS}


def vendor_express_zone_own(req):
    zone = STATE.zones.get(req.params['id'])
    if zone is None or zone.get('type') != 'express' or zone['shop_id'] != (vendor_shop(req) or {}).get('id'):
        raise HttpError(404, 'Zone introuvable.')
    return zone


@route('GET', r'/api/v1/vendor/express-zones')
def vendor_express_zone_list(req):
    return {'zones': [z for z in of_shop(STATE.zones, vendor_shop(req)) if z.get('type') == 'express'],
            'commission_info': {'rate': 0.15, 'has_cash_zones': False, 'wallets': [], 'has_sufficient_balance': True}}


@route('POST', r'/api/v1/vendor/express-zones')
def vendor_express_zone_create(req):
    shop = vendor_shop(req)
    if shop is None:
        raise HttpError(404, "Créez d'abord votre boutique.")
    zid = STATE.new_id()
    STATE.zones[zid] = {'id': zid, 'shop_id': shop['id'], 'type': 'express', 'countries': [], 'rate': 0.0, 'schedules': [],
                        'products_count': 0, **vendor_express_zone_read(req.json())}
    return 201, {'success': True, 'message': 'Zone créée.', 'zone': STATE.zones[zid]}


@route('GET', r'/api/v1/vendor/express-zones/(?P<id>[^/]+)')
def vendor_express_zone_detail(req):
    return {'zone': vendor_express_zone_own(req)}


@route('PUT', r'/api/v1/vendor/express-zones/(?P<id>[^/]+)')
def vendor_express_zone_update(req):
    zone = vendor_express_zone_own(req)
    zone.update(vendor_express_zone_read(req.json()))
    return {'success': True, 'message': 'Zone modifiée.', 'zone': zone}


@route('DELETE', r'/api/v1/vendor/express-zones/(?P<id>[^/]+)')
def vendor_express_zone_delete(req):
    del STATE.zones[vendor_express_zone_own(req)['id']]
    return {'success': True, 'message': 'Zone supprimée.'}


@route('GET', r'/api/v1/vendor/express-zones/(?P<id>[^/]+)/schedules')
def vendor_express_zone_schedules(req):
    return {'success': True, 'schedules': vendor_express_zone_own(req)['schedules']}


@route('POST', r'/api/v1/vendor/express-zones/(?P<id>[^/]+)/schedules')
def vendor_express_zone_schedules_save(req):
    zone, slots = vendor_express_zone_own(req), req.json().get('schedules') or []
    if any(not 0 <= int(x.get('day_of_week', -1)) <= 6 or str(x.get('start_time')) >= str(x.get('end_time')) for x in slots):
        return 422, {'success': False, 'error': 'Créneau invalide : le début doit précéder la fin.'}
    zone['schedules'] = [{k: x[k] for k in ('day_of_week', 'start_time', 'end_time')} for x in slots]
    return {'success': True}


# --- cart-orders ---
# The buyer's cart (user['cart'], lines as cart_add makes them): summary by shop, quantity, remove, clear.

def cart_line_product(line):
    """The line's product while it is on sale, else None."""
    return next((p for p in live_products() if p['id'] == line['product_id']), None)


def cart_line_stock_price(line, p):
    if p['pricing_mode'] == 'variants':
        combo = next((c for c in p['combinations'] if c['is_active'] and c['combination'] == line['combination']), None)
        return (combo['stock'], combo['price']) if combo else (0, p['price'])
    return p['stock'], p['price']


def cart_summary_of(user):
    groups, total_items, valid = {}, 0, True
    for line in user.get('cart', []):
        p = cart_line_product(line)
        if p is None:
            valid = False
            continue
        stock, price = cart_line_stock_price(line, p)
        enough = stock == -1 or line['quantity'] <= stock
        valid = valid and enough
        shop = STATE.shops[p['shop_id']]
        group = groups.setdefault(shop['id'], {'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']},
                                               'items': [], 'subtotal': 0.0})
        group['items'].append({'id': line['id'], 'quantity': line['quantity'], 'price': price, 'current_price': price,
                               'has_price_changed': False, 'line_total': price * line['quantity'], 'available_stock': stock,
                               'has_enough_stock': enough, 'is_express': line['is_express'],
                               'product': {**{k: p.get(k) for k in ('id', 'slug', 'title', 'price', 'stock', 'is_digital',
                                                                    'primary_image_url', 'thumbnail_url')},
                                           'shop': group['shop']}})
        group['subtotal'] += price * line['quantity']
        total_items += line['quantity']
    return {'shop_groups': list(groups.values()), 'subtotal': sum(g['subtotal'] for g in groups.values()),
            'total_items': total_items, 'expires_at': None, 'validation': {'valid': valid and bool(groups)}}


@route('GET', r'/api/v1/cart/summary')
def cart_summary(req):
    return cart_summary_of(req.user())


def own_cart_line(req):
    user = req.user()
    line = next((l for l in user.get('cart', []) if str(l['id']) == req.params['id']), None)
    if line is None:
        raise HttpError(404, 'Article introuvable dans le panier.')
    return user, line


@route('PUT', r'/api/v1/cart/items/(?P<id>\d+)')
def cart_item_update(req):
    user, line = own_cart_line(req)
    quantity, p = int(req.json().get('quantity') or 0), cart_line_product(line)
    if p is None:
        raise HttpError(404, 'Produit introuvable.')
    stock = cart_line_stock_price(line, p)[0]
    if quantity < 1:
        raise invalid({'quantity': ['La quantité doit être au moins 1.']})
    if stock != -1 and quantity > stock:
        raise invalid({'quantity': ['Stock insuffisant.']})
    line['quantity'] = quantity
    return {'success': True, 'message': 'Quantité mise à jour.', 'cart_count': len(user['cart'])}


@route('DELETE', r'/api/v1/cart/items/(?P<id>\d+)')
def cart_item_remove(req):
    user, line = own_cart_line(req)
    user['cart'].remove(line)
    return {'success': True, 'message': 'Article retiré du panier.', 'cart_count': len(user['cart'])}


@route('DELETE', r'/api/v1/cart')
def cart_clear(req):
    req.user()['cart'] = []
    return {'success': True, 'message': 'Panier vidé.', 'cart_count': 0}


# Checkout (CheckoutApi): the cart becomes one order ('pending' until paid; its lines keep their shop),
# shipping by the shops' zones (zones {'id', 'shop_id', 'name', 'countries', 'rate', 'is_active', ...}),
# one shop's promo code (promo_codes {'id', 'shop_id', 'code', 'type', 'value', 'min_order_amount',
# 'max_discount', 'usage_limit', 'used', 'is_active', 'expires_at'}), kept in the session until the order.
# The order's payment address is a fresh chain address; POST /__credit-address {"address", "amount"} is an
# incoming payment to it: the order is paid (escrow holding) once what it received reaches its crypto amount.

CHECKOUT_COUNTRIES = {'FR': 'France', 'BE': 'Belgique', 'CH': 'Suisse', 'DE': 'Allemagne', 'ES': 'Espagne', 'IT': 'Italie',
                      'NL': 'Pays-Bas', 'GB': 'Royaume-Uni', 'US': 'États-Unis', 'CA': 'Canada'}
PAYMENT_WINDOW = 3600


@route('POST', r'/api/v1/vendor/shipping-zones')
def cart_orders_zone_create(req):
    shop, body = vendor_shop(req), req.json()
    if shop is None:
        raise HttpError(404, "Créez d'abord votre boutique.")
    name, countries = str(body.get('name') or '').strip(), [str(c).upper() for c in body.get('countries') or []]
    if not name or not countries:
        raise invalid({'name' if not name else 'countries': ['Le nom et au moins un pays sont requis.']})
    zid = STATE.new_id()
    STATE.zones[zid] = {'id': zid, 'shop_id': shop['id'], 'name': name, 'countries': countries, 'rate': float(body.get('rate') or 0),
                        'is_active': bool(body.get('is_active', True)), 'supports_pickup': bool(body.get('supports_pickup')),
                        'pickup_lat': body.get('pickup_lat'), 'pickup_lng': body.get('pickup_lng'),
                        'pickup_window_hours': int(body.get('pickup_window_hours') or 4)}
    return 201, {'success': True, 'zone': STATE.zones[zid]}


@route('POST', r'/api/v1/vendor/promo-codes')
def cart_orders_promo_create(req):
    shop, body = vendor_shop(req), req.json()
    code = str(body.get('code') or '').strip().upper()
    if shop is None or not code or body.get('type') not in ('percentage', 'fixed'):
        raise invalid({'code': ['Code, type et boutique requis.']})
    if any(p['code'] == code for p in STATE.promo_codes.values()):
        raise invalid({'code': ['Ce code existe déjà.']})
    vendor_promo_check(body)
    pid = STATE.new_id()
    STATE.promo_codes[pid] = {'id': pid, 'shop_id': shop['id'], 'code': code, 'type': body['type'], 'value': float(body.get('value') or 0),
                              'min_order_amount': body.get('min_order_amount'), 'max_discount': body.get('max_discount'),
                              'usage_limit': body.get('usage_limit'), 'used': 0, 'is_active': bool(body.get('is_active', True)),
                              'expires_at': body.get('expires_at'), **vendor_promo_extra(body)}
    return 201, {'success': True, 'message': 'Code promo créé.', 'promo': STATE.promo_codes[pid]}


def checkout_physical_groups(summary):
    return [g for g in summary['shop_groups'] if any(not i['product']['is_digital'] for i in g['items'])]


def checkout_promo(req, summary):
    """The session's promo code and its discount on its shop's subtotal, or (None, 0.0)."""
    promo = STATE.promo_codes.get(req.session.get('promo_id') or '')
    group = next((g for g in summary['shop_groups'] if promo and g['shop']['id'] == promo['shop_id']), None)
    if group is None:
        return None, 0.0
    off = group['subtotal'] * promo['value'] / 100 if promo['type'] == 'percentage' else promo['value']
    if promo.get('max_discount'):
        off = min(off, float(promo['max_discount']))
    return promo, round(min(off, group['subtotal']), 2)


def promo_dto(promo):
    return {k: promo[k] for k in ('id', 'code', 'type', 'value', 'shop_id')}


@route('GET', r'/api/v1/checkout')
def checkout_info(req):
    user = req.user()
    summary = cart_summary_of(user)
    if not summary['shop_groups']:
        raise HttpError(422, 'Votre panier est vide.')
    shop_ids = {g['shop']['id'] for g in summary['shop_groups']}
    codes = sorted({c for z in STATE.zones.values() if z['shop_id'] in shop_ids and z['is_active'] for c in z['countries']})
    promo, discount = checkout_promo(req, summary)
    digital = not checkout_physical_groups(summary)
    return {'cart': {**{k: summary[k] for k in ('shop_groups', 'subtotal', 'total_items', 'expires_at')}, 'is_digital_cart': digital},
            'validation': summary['validation'], 'currencies': {c: c for c in WALLET_CHAINS}, 'rates': WALLET_RATES_EUR,
            'countries': [{'code': c, 'name': CHECKOUT_COUNTRIES.get(c, c)} for c in codes],
            'applied_promo': promo_dto(promo) if promo else None, 'discount': discount, 'referral_credits_available': 0,
            'wallet_balances': {c: {'available': wallet_of(user, c)['balance'],
                                    'available_eur': wallet_of(user, c)['balance'] * WALLET_RATES_EUR[c]} for c in WALLET_CHAINS},
            'is_digital_cart': digital}


def checkout_shipping(summary, country, selections):
    """(errors, total, items, available zones by shop) for shipping the cart's physical lines to country."""
    errors, total, items, available = [], 0.0, [], {}
    for g in checkout_physical_groups(summary):
        zones = [z for z in STATE.zones.values() if z['shop_id'] == g['shop']['id'] and z['is_active'] and country in z['countries']]
        if not zones:
            errors.append('%s ne livre pas vers %s.' % (g['shop']['name'], CHECKOUT_COUNTRIES.get(country, country)))
            continue
        chosen = next((z for z in zones if z['id'] == str(selections.get(g['shop']['id']) or '')), zones[0])
        available[g['shop']['id']] = [{'id': z['id'], 'name': z['name'], 'rate': z['rate'], 'selected': z is chosen} for z in zones]
        total += chosen['rate']
        items += [{'item_id': i['id'], 'shipping_cost': chosen['rate'] if n == 0 else 0.0, 'zone_name': chosen['name'],
                   'zone_id': chosen['id']} for n, i in enumerate(g['items'])]
    return errors, total, items, available


@route('POST', r'/api/v1/checkout/shipping-estimate')
def checkout_shipping_estimate(req):
    body = req.json()
    errors, total, items, available = checkout_shipping(cart_summary_of(req.user()), str(body.get('country') or '').upper(),
                                                        body.get('zone_selections') or {})
    return {'valid': not errors, 'errors': errors, 'shipping_total': total, 'items': items, 'available_zones': available}


@route('POST', r'/api/v1/checkout/promo/apply')
def checkout_promo_apply(req):
    body, summary = req.json(), cart_summary_of(req.user())
    code = str(body.get('promo_code') or '').strip().upper()
    promo = next((p for p in STATE.promo_codes.values() if p['code'] == code and p['is_active']
                  and str(p['shop_id']) == str(body.get('shop_id'))), None)
    if promo is None or (promo.get('expires_at') and promo['expires_at'] < now_iso()[:len(promo['expires_at'])]) \
            or (promo.get('starts_at') or '') > now_iso():
        return 422, {'success': False, 'error': 'Code promo invalide ou expiré.'}
    if promo.get('usage_limit') and promo['used'] >= int(promo['usage_limit']):
        return 422, {'success': False, 'error': "Ce code promo n'est plus disponible."}
    group = next((g for g in summary['shop_groups'] if g['shop']['id'] == promo['shop_id']), None)
    if group is None or group['subtotal'] < float(promo.get('min_order_amount') or 0):
        return 422, {'success': False, 'error': 'Montant minimum de commande non atteint.'}
    req.session['promo_id'] = promo['id']
    promo, discount = checkout_promo(req, summary)
    return {'success': True, 'message': 'Code promo %s appliqué.' % promo['code'], 'promo': promo_dto(promo), 'discount': discount}


@route('DELETE', r'/api/v1/checkout/promo')
def checkout_promo_remove(req):
    req.user()
    req.session.pop('promo_id', None)
    return {'success': True, 'message': 'Code promo retiré.'}


def checkout_order_dto(order):
    return {'id': order['id'], 'order_number': order['order_number'], 'payment_address': order.get('payment_address'),
            'total': order['total'], 'currency': order['currency'], 'crypto_amount': order.get('crypto_amount')}


@route('POST', r'/api/v1/checkout')
def checkout_place(req):
    user, body = req.user(), req.json()
    summary = cart_summary_of(user)
    if not summary['validation']['valid']:
        return 422, {'success': False, 'error': 'Votre panier doit être mis à jour avant la commande.'}
    currency = str(body.get('selected_currency') or '').upper()
    if currency not in WALLET_CHAINS:
        return 422, {'success': False, 'error': 'Devise non prise en charge.'}
    shipping_total, address = 0.0, None
    if checkout_physical_groups(summary):
        missing = [f for f in ('name', 'address', 'city', 'postal_code', 'country') if not str(body.get(f) or '').strip()]
        if missing:
            return 422, {'success': False, 'error': 'Adresse de livraison incomplète.', 'validation_errors': missing}
        errors, shipping_total, _, _ = checkout_shipping(summary, str(body['country']).upper(), body.get('zone_selections') or {})
        if errors:
            return 422, {'success': False, 'error': errors[0], 'validation_errors': errors}
        address = {f: body[f] for f in ('name', 'address', 'city', 'postal_code', 'country')}
    promo, discount = checkout_promo(req, summary)
    total = round(summary['subtotal'] + shipping_total - discount, 2)
    oid, now = STATE.new_id(), now_iso()
    items = [{'product_id': i['product']['id'], 'title': i['product']['title'], 'quantity': i['quantity'], 'unit_price': i['price'],
              'shop_id': g['shop']['id']} for g in summary['shop_groups'] for i in g['items']]
    STATE.orders[oid] = {'id': oid, 'shop_id': summary['shop_groups'][0]['shop']['id'], 'order_number': 'ORD-%06d' % int(oid),
                         'buyer': user['username'], 'status': 'pending', 'subtotal': summary['subtotal'], 'shipping_total': shipping_total,
                         'discount': discount, 'promo_code': promo['code'] if promo else None, 'total': total, 'currency': currency,
                         'crypto_amount': round(total / WALLET_RATES_EUR[currency], 8), 'payment_address': new_chain_address(currency),
                         'received': 0.0, 'shipping_address': address, 'notes': body.get('notes'), 'email': body.get('email'),
                         'commission': round(summary['subtotal'] * 0.05, 8), 'commission_rate': 5.0, 'items': items,
                         'is_express': False, 'livreur_id': None, 'assigned_at': None, 'created_at': now, 'paid_at': None,
                         'history': [{'status': 'pending', 'reason': None, 'changed_by': None, 'created_at': now}]}
    for line in user.get('cart', []):
        p = cart_line_product(line)
        if p is not None and p['stock'] != -1 and p['pricing_mode'] != 'variants':
            p['stock'] -= line['quantity']
    if promo:
        promo['used'] += 1
    user['cart'] = []
    req.session.pop('promo_id', None)
    return 201, {'success': True, 'order': checkout_order_dto(STATE.orders[oid])}


def buyer_order(req, key='id'):
    user = req.user()
    order = STATE.orders.get(req.params[key])
    if order is None or order.get('buyer') != user['username']:
        raise HttpError(404, 'Commande introuvable.')
    return order


def payment_seconds_left(order):
    created = calendar.timegm(time.strptime(order['created_at'][:19], '%Y-%m-%dT%H:%M:%S'))
    return max(0, PAYMENT_WINDOW - int(time.time() - created))


@route('GET', r'/api/v1/checkout/payment/(?P<id>[^/]+)')
def checkout_payment_info(req):
    order = buyer_order(req)
    left = payment_seconds_left(order)
    return {'order': checkout_order_dto(order), 'remaining_seconds': left, 'is_expired': order['status'] == 'pending' and left == 0}


@route('POST', r'/api/v1/orders/(?P<id>[^/]+)/generate-address')
def checkout_generate_address(req):
    order = buyer_order(req)
    if not order.get('payment_address'):
        order['payment_address'] = new_chain_address(order['currency'])
    return {'address': order['payment_address'], 'qrcode': None, 'retry': False}


@route('GET', r'/api/v1/orders/(?P<id>[^/]+)/payment-status')
def checkout_payment_status(req):
    order = buyer_order(req)
    tx = order.get('payment_tx')
    return {'order_status': 'pending_payment' if order['status'] == 'pending' else order['status'],
            'transaction': {'txid': tx['txid'], 'amount': order['received'], 'status': 'confirmed' if order['status'] != 'pending' else 'detected',
                            'confirmations': tx['confirmations'], 'confirmations_required': 1} if tx else None}


@route('POST', r'/__credit-address')
def checkout_credit_address(req):
    """Operator path, an incoming chain payment to an order's address: {"address", "amount"}."""
    body = req.json()
    order = next((o for o in STATE.orders.values() if o.get('payment_address') and o['payment_address'] == body.get('address')), None)
    if order is None:
        raise HttpError(404, 'Adresse inconnue.')
    order['received'] = order.get('received', 0.0) + positive_amount(body)
    order['payment_tx'] = {'txid': secrets.token_hex(32), 'confirmations': 1}
    if order['status'] == 'pending' and order['received'] + 1e-9 >= order['crypto_amount']:
        now = now_iso()
        order.update(status='paid', paid_at=now)
        order['history'].append({'status': 'paid', 'reason': None, 'changed_by': None, 'created_at': now})
        eid = STATE.new_id()
        STATE.escrows[eid] = {'id': eid, 'order_id': order['id'], 'status': 'holding', 'currency': order['currency'],
                              'amount': order['received'], 'released_at': None}
    return {'ok': True, 'status': order['status'], 'received': order['received']}


# Orders of the buyer (OrderApi): the list, newest first, filtered by status.

def buyer_order_summary(order):
    shops = sorted({STATE.shops[i.get('shop_id', order['shop_id'])]['name'] for i in order['items']
                    if i.get('shop_id', order['shop_id']) in STATE.shops})
    return {'id': order['id'], 'order_number': order['order_number'], 'status': order['status'], 'total': order['total'],
            'currency': order['currency'], 'crypto_amount': order.get('crypto_amount'),
            'item_count': sum(i['quantity'] for i in order['items']), 'shop_count': len(shops), 'shops': shops,
            'created_at': order['created_at'], 'is_pending_payment': order['status'] == 'pending',
            'is_express_order': bool(order.get('express_type')), 'express_type': order.get('express_type'),
            'is_expired': order['status'] == 'pending' and 'payment_address' in order and payment_seconds_left(order) == 0}


@route('GET', r'/api/v1/orders')
def buyer_orders(req):
    mine, status = orders_of_buyer(req.user()), req.arg('status')
    found = [o for o in mine if not status or o['status'] == status]
    per_page, page = max(1, int(req.arg('per_page') or 10)), max(1, int(req.arg('page') or 1))
    return {'orders': [buyer_order_summary(o) for o in found[(page - 1) * per_page:page * per_page]],
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(found) // per_page)), 'total': len(found)},
            'hidden_cancelled_count': 0, 'statuses': sorted({o['status'] for o in mine})}


# The buyer's order detail and its steps: a shipped order is marked received (delivered), then its funds are
# released to the shops (completed, escrows released); a completed order can be reviewed once per shop, a paid
# to delivered one disputed.

def order_shops(order):
    ids = []
    for i in order['items']:
        sid = i.get('shop_id', order['shop_id'])
        if sid not in ids and sid in STATE.shops:
            ids.append(sid)
    return [STATE.shops[sid] for sid in ids]


def buyer_order_detail(order):
    reviewed = {r['shop_id'] for r in STATE.reviews.values() if r.get('order_id') == order['id']}
    holding = any(e['status'] == 'holding' for e in escrows_of([order]))
    tx = order.get('payment_tx')
    shop_ref = lambda shop: {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']}
    return {**buyer_order_summary(order), 'subtotal': order.get('subtotal', order['total']),
            'discount_amount': order.get('discount', 0.0), 'payment_address': order.get('payment_address'),
            'notes': order.get('notes'), 'paid_at': order.get('paid_at'), 'updated_at': order['history'][-1]['created_at'],
            'items': [{'id': n + 1, 'title': i['title'], 'quantity': i['quantity'], 'unit_price': i['unit_price'],
                       'shop_name': STATE.shops.get(i.get('shop_id', order['shop_id']), {}).get('name'),
                       'tracking_number': i.get('tracking_number')} for n, i in enumerate(order['items'])],
            'status_history': [{'status': h['status'], 'reason': h['reason'], 'created_at': h['created_at']} for h in order['history']],
            'transaction': {'txid': tx['txid'], 'amount': order['received'], 'status': 'confirmed', 'confirmations': 1,
                            'confirmations_required': 1} if tx else None,
            'can_mark_received': order['status'] == 'shipped', 'has_holding_escrows': holding,
            'can_confirm_delivery': order['status'] == 'delivered' and holding,
            'can_be_reviewed': [shop_ref(s) for s in order_shops(order) if order['status'] in SOLD and s['id'] not in reviewed],
            'can_be_disputed': [shop_ref(s) for s in order_shops(order) if order['status'] in ('paid', 'processing', 'shipped', 'delivered')]}


def buyer_order_step(order, status):
    now = now_iso()
    order['status'] = status
    order['history'].append({'status': status, 'reason': None, 'changed_by': order['buyer'], 'created_at': now})


@route('GET', r'/api/v1/orders/(?P<id>\d+)')
def buyer_order_get(req):
    return {'order': buyer_order_detail(buyer_order(req))}


@route('POST', r'/api/v1/orders/(?P<id>\d+)/received')
def buyer_order_received(req):
    order = buyer_order(req)
    if order['status'] != 'shipped':
        return 422, {'success': False, 'error': "La commande n'a pas encore été expédiée."}
    buyer_order_step(order, 'delivered')
    return {'success': True, 'message': 'Réception confirmée.', 'order': buyer_order_detail(order)}


@route('POST', r'/api/v1/orders/(?P<id>\d+)/confirm-delivery')
def buyer_order_release(req):
    order = buyer_order(req)
    held = [e for e in escrows_of([order]) if e['status'] == 'holding']
    if order['status'] != 'delivered' or not held:
        return 422, {'success': False, 'error': 'Aucun fonds à libérer pour cette commande.'}
    for e in held:
        e.update(status='released', released_at=now_iso())
    buyer_order_step(order, 'completed')
    return {'success': True, 'released': len(held), 'message': 'Fonds libérés au vendeur.', 'order': buyer_order_detail(order)}

@route('GET', r'/api/v1/orders/(?P<id>\d+)/review/(?P<shop>[^/]+)')
def buyer_review_check(req):
    """Whether the buyer may review this shop of the order (ReviewApi.checkEligibility)."""
    order = buyer_order(req)
    shop = next((s for s in order_shops(order) if str(s['id']) == req.params['shop']), None)
    if shop is None:
        raise HttpError(404, 'Boutique introuvable pour cette commande.')
    avg, count = rating_of(shop)
    error = ("La commande n'est pas encore livrée." if order['status'] not in SOLD else
             'Vous avez déjà donné votre avis sur cette commande.' if any(r.get('order_id') == order['id'] and r['shop_id'] == shop['id']
                                                                       for r in STATE.reviews.values()) else None)
    return {'eligible': error is None, 'error': error,
            'order': {k: order[k] for k in ('id', 'order_number', 'status', 'total', 'created_at')},
            'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug'], 'rating_avg': avg, 'rating_count': count}}

# Disputes (DisputeApi): the buyer opens one on a shop of a paid to delivered order (the order and its escrow turn
# 'disputed'); the buyer and the shop's vendor (POST /api/v1/vendor/disputes/{id}/message) write in its thread.
# disputes {'id', 'order_id', 'shop_id', 'buyer', 'reason', 'description', 'status', 'resolution_notes', 'messages'
# [{'id', 'message', 'sender', 'sender_role', 'created_at'}], 'created_at'}.

DISPUTE_REASONS = {'not_received': 'Commande non reçue', 'not_as_described': 'Non conforme à la description',
                   'damaged': 'Article endommagé', 'other': 'Autre'}
DISPUTE_STATUS = {'open': 'Ouvert', 'resolved': 'Résolu', 'closed': 'Fermé'}


def dispute_order_shop(req):
    order = buyer_order(req)
    shop = next((s for s in order_shops(order) if str(s['id']) == req.params['shop']), None)
    if shop is None:
        raise HttpError(404, 'Boutique introuvable pour cette commande.')
    escrow = next((e for e in escrows_of([order])), None)
    error = ('Cette commande ne peut pas faire l\'objet d\'un litige.' if order['status'] not in ('paid', 'processing', 'shipped', 'delivered')
             else 'Aucun fonds en séquestre pour cette commande.' if escrow is None or escrow['status'] != 'holding' else None)
    return order, shop, escrow, error


def dispute_refs(order, shop, escrow):
    return ({'order_number': order['order_number']}, {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']},
            {'id': escrow['id'], 'amount': float(escrow['amount']), 'status': escrow['status']} if escrow else None)


@route('GET', r'/api/v1/orders/(?P<id>\d+)/dispute/(?P<shop>[^/]+)/check')
def dispute_check(req):
    order, shop, escrow, error = dispute_order_shop(req)
    o, s, e = dispute_refs(order, shop, escrow)
    return {'eligible': error is None, 'error': error, 'order': o, 'shop': s, 'escrow': e, 'reasons': DISPUTE_REASONS}


@route('POST', r'/api/v1/orders/(?P<id>\d+)/dispute/(?P<shop>[^/]+)')
def dispute_open(req):
    order, shop, escrow, error = dispute_order_shop(req)
    body = req.json()
    reason, description = str(body.get('reason') or ''), str(body.get('description') or '').strip()
    if error:
        return 422, {'success': False, 'error': error}
    if reason not in DISPUTE_REASONS or len(description) < 20:
        return 422, {'success': False, 'error': 'Choisissez un motif et décrivez le problème (20 caractères au moins).'}
    did, now = STATE.new_id(), now_iso()
    table('disputes')[did] = {'id': did, 'order_id': order['id'], 'shop_id': shop['id'], 'buyer': order['buyer'], 'reason': reason,
                              'description': description, 'status': 'open', 'resolution_notes': None, 'messages': [], 'created_at': now}
    escrow['status'] = 'disputed'
    buyer_order_step(order, 'disputed')
    return 201, {'success': True, 'message': 'Litige ouvert.',
                 'dispute': {'id': did, 'status': 'open', 'reason': reason, 'description': description, 'created_at': now}}


def dispute_dto(d):
    order, shop = STATE.orders[d['order_id']], STATE.shops[d['shop_id']]
    o, s, e = dispute_refs(order, shop, next((e for e in escrows_of([order])), None))
    return {'dispute': {'status': d['status'], 'status_label': DISPUTE_STATUS.get(d['status'], d['status']),
                        'reason_label': DISPUTE_REASONS[d['reason']], 'description': d['description'],
                        'resolution_notes': d['resolution_notes']},
            'order': o, 'shop': s, 'escrow': e,
            'messages': [{'id': m['id'], 'message': m['message'], 'sender_name': m['sender'], 'sender_role': m['sender_role'],
                          'created_at': m['created_at']} for m in d['messages']]}


def dispute_of(req, role):
    user = req.user()
    d = table('disputes').get(req.params['id'])
    if d is None or (role == 'buyer' and d['buyer'] != user['username']) \
            or (role == 'vendor' and STATE.shops[d['shop_id']]['owner'] != user['username']):
        raise HttpError(404, 'Litige introuvable.')
    return user, d


def dispute_write(req, role):
    user, d = dispute_of(req, role)
    text = str(req.json().get('message') or '').strip()
    if not text:
        raise invalid({'message': ['Le message est vide.']})
    if d['status'] not in ('open', 'under_review'):
        return 422, {'success': False, 'error': 'Ce litige est clos.'}
    d['messages'].append({'id': STATE.new_id(), 'message': text, 'sender': user['username'], 'sender_role': role, 'created_at': now_iso()})
    return {'success': True, 'message': 'Message envoyé.'}


@route('GET', r'/api/v1/disputes/(?P<id>\d+)')
def dispute_get(req):
    return dispute_dto(dispute_of(req, 'buyer')[1])


@route('POST', r'/api/v1/disputes/(?P<id>\d+)/messages')
def dispute_buyer_message(req):
    return dispute_write(req, 'buyer')


@route('POST', r'/api/v1/vendor/disputes/(?P<id>\d+)/message')
def dispute_vendor_message(req):
    return dispute_write(req, 'vendor')

@route('GET', r'/api/v1/vendor/disputes')
def dispute_vendor_list(req):
    shop = vendor_shop(req)
    mine = sorted((d for d in rows('disputes') if shop and d['shop_id'] == shop['id']), key=lambda d: int(d['id']), reverse=True)
    return {'disputes': [{'id': d['id'], 'status': d['status'], 'status_label': DISPUTE_STATUS.get(d['status'], d['status']),
                          'reason': d['reason'], 'reason_label': DISPUTE_REASONS[d['reason']], 'description': d['description'],
                          'order_number': STATE.orders[d['order_id']]['order_number'], 'buyer_username': d['buyer'],
                          'created_at': d['created_at']} for d in mine],
            'pagination': {'current_page': 1, 'last_page': 1, 'total': len(mine)}, 'statuses': list(DISPUTE_STATUS)}

# Pickup (PickupClientApi, VendorPickupApi.confirm-code): a pickup order carries one confirmation per shop
# {'id', 'order_id', 'shop_id', 'qr_token', 'short_code', 'expires_at', 'confirmed_at', 'confirmed_by'}; the buyer shows
# it, the shop confirms it by its short code. POST /__pickup-order {"order_id", "description"} makes an order a pickup
# order (the express checkout that makes them is another area's).

@route('POST', r'/__pickup-order')
def pickup_order_make(req):
    body = req.json()
    order = STATE.orders.get(str(body.get('order_id')))
    if order is None:
        raise HttpError(404, 'Commande introuvable.')
    order.update(express_type='pickup', pickup_description=body.get('description'))
    order['pickup_confirmations'] = [{'id': STATE.new_id(), 'order_id': order['id'], 'shop_id': s['id'], 'qr_token': secrets.token_urlsafe(24),
                                      'short_code': '%06d' % secrets.randbelow(10 ** 6), 'expires_at': now_iso(time.time() + 4 * 3600),
                                      'confirmed_at': None, 'confirmed_by': None} for s in order_shops(order)]
    return {'ok': True, 'short_codes': [c['short_code'] for c in order['pickup_confirmations']]}


@route('GET', r'/api/v1/express-checkout/payment/(?P<id>\d+)')
def pickup_status(req):
    order = buyer_order(req)
    return {'order': {'id': order['id'], 'order_number': order['order_number']},
            'pickup_confirmations': order.get('pickup_confirmations', []), 'pickup_description': order.get('pickup_description'),
            'pickup_lat': None, 'pickup_lng': None}


@route('POST', r'/api/v1/vendor/pickup/confirm-code')
def pickup_confirm_code(req):
    shop, code = vendor_shop(req), str(req.json().get('short_code') or '').strip()
    found = next(((o, c) for o in STATE.orders.values() for c in o.get('pickup_confirmations', [])
                  if shop and c['shop_id'] == shop['id'] and c['short_code'] == code), None)
    if found is None:
        return 422, {'success': False, 'error': 'Code de retrait inconnu.'}
    order, c = found
    if c['confirmed_at'] or c['expires_at'] < now_iso():
        return 422, {'success': False, 'error': 'Ce code a déjà servi ou a expiré.'}
    c.update(confirmed_at=now_iso(), confirmed_by=req.user()['username'])
    if all(x['confirmed_at'] for x in order['pickup_confirmations']):
        buyer_order_step(order, 'delivered')
    return {'success': True, 'message': 'Retrait confirmé.', 'order_number': order['order_number']}


# --- vendor-orders ---
# The shop's side of its orders (VendorOrderApi): each line of the shop carries its own status (pending, processing,
# shipped), a line is shipped with a carrier and tracking number once the seller's password is checked; the order's
# status follows its lines (processing, partially_shipped, shipped), which the buyer's detail shows.

def vendor_order_lines(order, shop):
    return [(n + 1, i) for n, i in enumerate(order['items']) if i.get('shop_id', order['shop_id']) == shop['id']]


def vendor_order_line_status(order, line):
    return line.get('status') or ('pending' if order['status'] in ('pending', 'paid') else order['status'])


def vendor_orders_of(shop):
    mine = [o for o in STATE.orders.values() if shop and vendor_order_lines(o, shop)]
    return sorted(mine, key=lambda o: int(o['id']), reverse=True)


def vendor_order_summary(order, shop):
    lines = vendor_order_lines(order, shop)
    shipped = [i for _, i in lines if vendor_order_line_status(order, i) in ('shipped', 'delivered')]
    return {'id': order['id'], 'order_number': order['order_number'], 'status': order['status'],
            'buyer_username': order['buyer'], 'created_at': order['created_at'],
            'items_total': sum(i['quantity'] * i['unit_price'] for _, i in lines),
            'item_count': sum(i['quantity'] for _, i in lines), 'items_to_ship': len(lines) - len(shipped),
            'all_shipped': len(shipped) == len(lines)}


def vendor_order_detail(order, shop):
    lines = vendor_order_lines(order, shop)
    total = sum(i['quantity'] * i['unit_price'] for _, i in lines)
    rate = order.get('commission_rate', 5.0)
    escrow = next(iter(escrows_of([order])), None)
    return {**vendor_order_summary(order, shop), 'notes': order.get('notes'),
            'shipping_info': {'name': order['shipping_info']} if order.get('shipping_info') else None,
            'items': [{'id': n, 'title': i['title'], 'quantity': i['quantity'], 'unit_price': i['unit_price'],
                       'status': vendor_order_line_status(order, i), 'tracking_number': i.get('tracking_number'),
                       'tracking_carrier': i.get('tracking_carrier')} for n, i in lines],
            'revenue_summary': {'items_total': total, 'shipping_total': 0.0, 'commission_rate': rate,
                                'commission_amount': round(total * rate / 100, 8),
                                'vendor_revenue': round(total - total * rate / 100, 8)},
            'escrow': {'id': escrow['id'], 'status': escrow['status'], 'amount': escrow['amount'],
                       'currency': escrow['currency'], 'vendor_amount': round(escrow['amount'] * (1 - rate / 100), 8),
                       'released_at': escrow['released_at']} if escrow else None}


def vendor_order_of(req):
    shop = vendor_shop(req)
    order = STATE.orders.get(req.params['id'])
    if order is None or shop is None or not vendor_order_lines(order, shop):
        raise HttpError(404, 'Commande introuvable.')
    return order, shop


def vendor_order_line(order, shop, body):
    line = dict(vendor_order_lines(order, shop)).get(int(body.get('item_id') or 0))
    if line is None:
        raise HttpError(404, 'Article introuvable.')
    return line


def vendor_order_follow_lines(order):
    """The order's status after a line changed: shipped when every line is, partially_shipped when some are."""
    states = [vendor_order_line_status(order, i) for i in order['items']]
    status = ('shipped' if all(x == 'shipped' for x in states) else 'partially_shipped' if 'shipped' in states
              else 'processing' if 'processing' in states else order['status'])
    if status != order['status']:
        order['status'] = status
        order['history'].append({'status': status, 'reason': None, 'changed_by': None, 'created_at': now_iso()})


@route('GET', r'/api/v1/vendor/orders')
def vendor_orders(req):
    shop, status = vendor_shop(req), req.arg('status')
    mine = vendor_orders_of(shop)
    found = [o for o in mine if not status or o['status'] == status]
    page = max(1, int(req.arg('page') or 1))
    return {'orders': [vendor_order_summary(o, shop) for o in found[(page - 1) * 15:page * 15]],
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(found) // 15)), 'total': len(found)},
            'statuses': sorted({o['status'] for o in mine})}


@route('GET', r'/api/v1/vendor/orders/(?P<id>\d+)')
def vendor_order_get(req):
    return {'order': vendor_order_detail(*vendor_order_of(req))}


@route('PUT', r'/api/v1/vendor/orders/(?P<id>\d+)/status')
def vendor_order_status(req):
    order, shop = vendor_order_of(req)
    body = req.json()
    line = vendor_order_line(order, shop, body)
    if body.get('status') != 'processing' or vendor_order_line_status(order, line) != 'pending' or order['status'] == 'pending':
        return 422, {'success': False, 'message': 'Cet article ne peut pas passer en préparation.'}
    line['status'] = 'processing'
    vendor_order_follow_lines(order)
    return {'success': True, 'message': 'Article en préparation.', 'item': {'id': int(body['item_id']), 'status': 'processing'}}


@route('PUT', r'/api/v1/vendor/orders/(?P<id>\d+)/tracking')
def vendor_order_tracking(req):
    order, shop = vendor_order_of(req)
    body = req.json()
    line = vendor_order_line(order, shop, body)
    if not check_secret(str(body.get('password') or ''), req.user()['password']):
        return 422, {'success': False, 'message': 'Mot de passe incorrect.'}
    number, carrier = str(body.get('tracking_number') or '').strip(), str(body.get('tracking_carrier') or '').strip()
    if not number or not carrier or vendor_order_line_status(order, line) not in ('pending', 'processing') or order['status'] == 'pending':
        return 422, {'success': False, 'message': "Cet article ne peut pas être expédié."}
    line.update(status='shipped', tracking_number=number, tracking_carrier=carrier)
    vendor_order_follow_lines(order)
    return {'success': True, 'message': 'Article expédié.', 'item': {'id': int(body['item_id']), 'status': 'shipped'}}


# The shop's side of a dispute (VendorDisputeApi.getDispute): the same dispute as the buyer's, with its ids and
# whether the shop may still write (the messages go through /api/v1/vendor/disputes/{id}/message above).

@route('GET', r'/api/v1/vendor/disputes/(?P<id>\d+)')
def vendor_dispute_get(req):
    d = dispute_of(req, 'vendor')[1]
    dto, order = dispute_dto(d), STATE.orders[d['order_id']]
    escrow = dto['escrow'] or {'id': '0', 'amount': 0.0, 'status': ''}
    return {**dto, 'dispute': {**dto['dispute'], 'id': d['id'], 'can_add_message': d['status'] == 'open', 'created_at': d['created_at']},
            'order': {'id': order['id'], 'order_number': order['order_number']},
            'escrow': {**escrow, 'currency': order['currency']}}


# The shop's reviews (VendorReviewApi): filtered by rating and by whether the shop replied, with the shop's totals;
# the shop replies once to a review.

def vendor_review_dto(r):
    order = STATE.orders.get(r.get('order_id') or '')
    return {'id': r['id'], 'rating': r['rating'], 'title': r.get('title'), 'comment': r.get('comment'),
            'is_anonymous': bool(r.get('is_anonymous')), 'buyer_username': None if r.get('is_anonymous') else r.get('buyer'),
            'order_number': order['order_number'] if order else None, 'vendor_reply': r.get('reply'),
            'vendor_replied_at': r.get('replied_at'), 'created_at': r['created_at']}


@route('GET', r'/api/v1/vendor/reviews')
def vendor_reviews(req):
    shop = vendor_shop(req)
    mine = sorted(of_shop(STATE.reviews, shop), key=lambda r: int(r['id']), reverse=True)
    rating, replied = req.arg('rating'), req.arg('replied')
    found = [r for r in mine if (not rating or str(r['rating']) == rating)
             and (not replied or (replied == 'yes') == bool(r.get('reply')))]
    page = max(1, int(req.arg('page') or 1))
    return {'reviews': [vendor_review_dto(r) for r in found[(page - 1) * 10:page * 10]],
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(found) // 10)), 'total': len(found)},
            'stats': {'total': len(mine), 'average': round(sum(r['rating'] for r in mine) / len(mine), 2) if mine else 0.0,
                      'unreplied': sum(not r.get('reply') for r in mine)},
            'rating_distribution': {str(n): sum(r['rating'] == n for r in mine) for n in range(1, 6)}}


@route('POST', r'/api/v1/vendor/reviews/(?P<id>\d+)/reply')
def vendor_review_reply(req):
    shop = vendor_shop(req)
    review = STATE.reviews.get(req.params['id'])
    if review is None or shop is None or review['shop_id'] != shop['id']:
        raise HttpError(404, 'Avis introuvable.')
    text = str(req.json().get('reply') or '').strip()
    if review.get('reply'):
        return 422, {'success': False, 'error': 'Vous avez déjà répondu à cet avis.'}
    if not text:
        return 422, {'success': False, 'error': 'La réponse est vide.'}
    review.update(reply=text, replied_at=now_iso())
    return {'success': True, 'message': 'Réponse publiée.'}


# The shop's accounting periods, escrows and ledger (VendorAccountingApi, VendorEscrowApi): a period is Nd, this_month,
# last_month, this_year, all or custom (date_from, date_to); the ledger's lines follow the escrows of the period's orders.

VENDOR_ACCOUNTING_LABELS = {'this_month': 'Ce mois-ci', 'last_month': 'Le mois dernier', 'this_year': 'Cette année',
                            'all': 'Depuis le début', 'custom': 'Période choisie'}


def vendor_accounting_bounds(req, now):
    """The period's first and last instants (ISO) and its label; 30 days when the period is not known."""
    period, t = req.arg('period') or '30d', time.gmtime(now)
    month = calendar.timegm((t.tm_year, t.tm_mon, 1, 0, 0, 0))
    days = re.fullmatch(r'(\d+)d', period)
    if days:
        return now_iso(now - int(days.group(1)) * 86400), now_iso(now), '%s jours' % days.group(1)
    if period == 'custom' and req.arg('date_from') and req.arg('date_to'):
        start, end = req.arg('date_from')[:10] + 'T00:00:00Z', req.arg('date_to')[:10] + 'T23:59:59Z'
    elif period == 'last_month':
        previous = calendar.timegm((t.tm_year - (t.tm_mon == 1), (t.tm_mon - 2) % 12 + 1, 1, 0, 0, 0))
        start, end = now_iso(previous), now_iso(month - 1)
    elif period in ('this_month', 'this_year', 'all'):
        start = now_iso({'this_month': month, 'this_year': calendar.timegm((t.tm_year, 1, 1, 0, 0, 0)), 'all': 0}[period])
        end = now_iso(now)
    else:
        return now_iso(now - 30 * 86400), now_iso(now), '30 jours'
    return start, end, VENDOR_ACCOUNTING_LABELS.get(period, period)


def vendor_accounting_by_currency(orders):
    """The period's sales of each currency (refunded orders aside): its total and its number of orders."""
    sold = [o for o in orders if o['status'] != 'refunded']
    return [{'currency': c, 'total': sum(o['total'] for o in sold if o['currency'] == c),
             'order_count': sum(o['currency'] == c for o in sold)} for c in sorted({o['currency'] for o in sold})]


def vendor_escrow_dto(e):
    order = STATE.orders[e['order_id']]
    commission = commission_in_currency(order)
    return {'id': e['id'], 'order_id': order['id'], 'order_number': order['order_number'], 'buyer_username': order.get('buyer'),
            'amount': float(e['amount']), 'currency': e['currency'], 'vendor_amount': float(e['amount']) - commission,
            'commission_rate': order.get('commission_rate', 0.0), 'commission_amount': commission, 'status': e['status'],
            'released_at': e.get('released_at'), 'created_at': order['created_at']}


@route('GET', r'/api/v1/vendor/escrows')
def vendor_escrows(req):
    """The escrows of the shop's orders, newest first, of one state (?status=) or all, with the states they are in."""
    mine = sorted(escrows_of(of_shop(STATE.orders, vendor_shop(req))), key=lambda e: int(e['id']), reverse=True)
    status = req.arg('status')
    items, paging = page_of([e for e in mine if not status or e['status'] == status], req.arg('page'))
    return {'escrows': [vendor_escrow_dto(e) for e in items], 'pagination': paging, 'statuses': sorted({e['status'] for e in mine})}


def vendor_ledger_lines(req):
    """Newest first: each escrow of the period's orders opened, then released (less the commission) or refunded."""
    since, until, _ = vendor_accounting_bounds(req, time.time())
    currency, lines = req.arg('currency') or 'all', []
    for e in escrows_of(of_shop(STATE.orders, vendor_shop(req))):
        order = STATE.orders[e['order_id']]
        if not since <= order['created_at'] <= until or currency not in ('all', e['currency']):
            continue
        line = lambda at, kind, amount: lines.append({'date': at, 'type': kind, 'description': order['order_number'],
                                                      'amount': amount, 'currency': e['currency'],
                                                      'reference': order['order_number'], 'order_id': order['id']})
        line(order['created_at'], 'escrow_created', float(e['amount']))
        if e['status'] == 'released':
            line(e.get('released_at') or order['created_at'], 'escrow_released', float(e['amount']))
            line(e.get('released_at') or order['created_at'], 'commission', -commission_in_currency(order))
        elif e['status'] == 'refunded':
            line(e.get('released_at') or order['created_at'], 'escrow_refunded', -float(e['amount']))
    return sorted(lines, key=lambda l: l['date'], reverse=True)


@route('GET', r'/api/v1/vendor/accounting/ledger')
def vendor_accounting_ledger(req):
    items, paging = page_of(vendor_ledger_lines(req), req.arg('page'))
    return {'data': items, **paging}


@route('GET', r'/api/v1/vendor/accounting/export')
def vendor_accounting_export(req):
    """The period's ledger as CSV."""
    csv_rows = ['date,type,description,amount,currency'] + ['%(date)s,%(type)s,%(description)s,%(amount).8f,%(currency)s' % l
                                                          for l in vendor_ledger_lines(req)]
    return ('\n'.join(csv_rows) + '\n').encode()


# --- contacts-groups ---
# The address book: each user's contacts (favourite flag), and the partners of their private threads.

def contact_book():
    if not hasattr(STATE, 'contacts'):
        STATE.contacts = {}    # contact id -> {'id', 'owner', 'user_id', 'is_favorite', 'created_at'}
    return STATE.contacts


def contacts_is_online(user):
    """Online: signed in somewhere, unless the user hides their online status."""
    signed_in = any(s.get('user') == user['username'] for s in STATE.sessions.values())
    return signed_in and privacy_of(user)['show_online_status']


def contact_dto(c):
    user = user_by_id(c['user_id'])
    shop = next((s for s in STATE.shops.values() if s['owner'] == user['username']), None)
    return {'id': c['id'], 'user_id': STATE.users[c['owner']]['id'], 'contact_user_id': c['user_id'],
            'is_favorite': c['is_favorite'], 'created_at': c['created_at'],
            'other_user': {'id': user['id'], 'username': user['username'], 'role': user['role'],
                           'profile_picture_url': user.get('profile_picture_url'), 'is_online': contacts_is_online(user),
                           'shop': {'name': shop['name'], 'slug': shop.get('slug', '')} if shop else None}}


@route('GET', r'/api/v1/contacts')
def contacts_list(req):
    me = req.user()['username']
    mine = sorted((c for c in contact_book().values() if c['owner'] == me), key=lambda c: c['created_at'])
    return {'contacts': [contact_dto(c) for c in mine]}


@route('POST', r'/api/v1/contacts')
def contacts_add(req):
    me = req.user()
    other = user_by_id(req.json().get('contact_user_id'))
    if other is me:
        raise invalid({'contact_user_id': ['Vous ne pouvez pas vous ajouter vous-même.']})
    if any(c['owner'] == me['username'] and c['user_id'] == other['id'] for c in contact_book().values()):
        raise invalid({'contact_user_id': ['Ce contact est déjà dans votre carnet.']})
    c = {'id': STATE.new_id(), 'owner': me['username'], 'user_id': other['id'], 'is_favorite': False, 'created_at': stamp()}
    contact_book()[c['id']] = c
    return 201, {'message': 'Contact ajouté.', 'contact': contact_dto(c)}


@route('DELETE', r'/api/v1/contacts/(?P<id>[^/]+)')
def contacts_remove(req):
    me = req.user()['username']
    c = contact_book().get(req.params['id'])
    if c is None or c['owner'] != me:
        raise HttpError(404, 'Contact introuvable.')
    del contact_book()[c['id']]
    return {'message': 'Contact supprimé.'}


@route('PUT', r'/api/v1/contacts/(?P<id>[^/]+)/favorite')
def contacts_favorite(req):
    me = req.user()['username']
    c = contact_book().get(req.params['id'])
    if c is None or c['owner'] != me:
        raise HttpError(404, 'Contact introuvable.')
    c['is_favorite'] = not c['is_favorite']
    return {'message': 'Favori mis à jour.', 'contact': contact_dto(c)}


@route('GET', r'/api/v2/threads/recent-contacts')
def contacts_recent(req):
    me = req.user()
    mine = sorted((t for t in STATE.threads.values() if t['type'] == 'private' and me['username'] in t['members']),
                  key=lambda t: t.get('last_message_at') or t.get('created_at') or '', reverse=True)
    names = [n for t in mine for n in t['members'] if n != me['username'] and n in STATE.users]
    return {'users': [user_item(STATE.users[n], me) for n in dict.fromkeys(names)][:int(req.arg('limit', '10'))]}


# Groups: a group thread carries its settings and key epochs; each epoch holds one sealed key
# envelope per member (the server never sees a group key).

GROUP_FIELDS = ('max_members', 'auto_delete_hours', 'who_can_send', 'who_can_add_members', 'who_can_see_members',
                'allow_media', 'needs_key_setup', 'current_epoch_id')


def group_of(req, roles=None):
    thread, username = my_thread(req)
    if thread['type'] != 'group':
        raise HttpError(404, 'Groupe introuvable.')
    if roles and thread['members'][username].get('role') not in roles:
        raise HttpError(403, 'Action réservée aux administrateurs du groupe.')
    return thread, username


@route('POST', r'/api/v2/threads/group')
def group_create(req):
    me, body = req.user(), req.json()
    name = (body.get('name') or '').strip()
    if not name:
        raise invalid({'name': ['Le nom du groupe est obligatoire.']})
    thread = {'id': STATE.new_id(), 'type': 'group', 'encryption_mode': 'e2e_group', 'title': name,
              'description': body.get('description'), 'created_at': stamp(), 'last_message_at': None,
              'last_message': None, 'members': {me['username']: {'role': 'owner'}}, 'epochs': [],
              'needs_key_setup': True, 'current_epoch_id': None}
    thread.update({k: body.get(k) for k in GROUP_FIELDS[:6] if body.get(k) is not None})
    STATE.threads[thread['id']] = thread
    return 201, {'thread': thread_dto(thread, me['username'])}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/members')
def group_member_add(req):
    thread, username = group_of(req)
    if thread.get('who_can_add_members', 'admins') != 'all' and thread['members'][username].get('role') not in ('owner', 'admin'):
        raise HttpError(403, 'Vous ne pouvez pas ajouter de membre.')
    user = user_by_id(req.json().get('user_id'))
    if user['username'] in thread['members']:
        raise invalid({'user_id': ['Cette personne est déjà membre.']})
    if thread.get('max_members') and len(thread['members']) >= thread['max_members']:
        raise invalid({'user_id': ['Le groupe est complet.']})
    thread['members'][user['username']] = {'role': 'member'}
    return 201, {'success': True}


def group_member_ids(thread):
    return {STATE.users[n]['id'] for n in thread['members'] if n in STATE.users}


def group_epoch_dto(epoch, user_id):
    return {'id': epoch['id'], 'epoch_number': epoch['epoch_number'], 'is_legacy': False,
            'created_at': epoch['created_at'], 'envelope': epoch['envelopes'].get(user_id)}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/keys/(?P<kind>setup|rotate)')
def group_keys_setup(req):
    thread, username = group_of(req, ('owner', 'admin'))
    envelopes = req.json().get('envelopes') or {}
    if not envelopes or not set(envelopes) <= group_member_ids(thread):
        raise invalid({'envelopes': ['Chaque enveloppe doit être destinée à un membre du groupe.']})
    if req.params['kind'] == 'setup' and thread['epochs']:
        raise invalid({'envelopes': ['Les clés de ce groupe sont déjà en place.']})
    epoch = {'id': STATE.new_id(), 'epoch_number': len(thread['epochs']) + 1, 'created_at': stamp(), 'envelopes': envelopes}
    thread['epochs'].append(epoch)
    thread.update(current_epoch_id=epoch['id'], needs_key_setup=False)
    return 201, {'epoch': group_epoch_dto(epoch, STATE.users[username]['id'])}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/keys/envelope')
def group_key_envelope(req):
    thread, username = group_of(req)
    body = req.json()
    if body.get('user_id') not in group_member_ids(thread):
        raise invalid({'user_id': ["Cette personne n'est pas membre du groupe."]})
    epoch = next((e for e in thread['epochs'] if e['id'] == body.get('epoch_id')), None)
    if epoch is None:
        raise invalid({'epoch_id': ['Époque de clé inconnue.']})
    epoch['envelopes'][body['user_id']] = {k: body.get(k) for k in ('encrypted_key', 'nonce', 'sender_public_key')}
    return 201, {'success': True}


@route('GET', r'/api/v2/threads/(?P<id>\d+)/keys')
def group_keys(req):
    thread, username = group_of(req)
    return {'epochs': [group_epoch_dto(e, STATE.users[username]['id']) for e in thread['epochs']]}



@route('GET', r'/api/v2/threads/(?P<id>\d+)/members')
def group_members(req):
    thread, username = group_of(req)
    return {'members': [{'user_id': STATE.users[n]['id'], 'username': n, 'role': m.get('role', 'member'),
                         'is_ghost': m.get('is_ghost', False), 'profile_picture': STATE.users[n].get('profile_picture_url')}
                        for n, m in thread['members'].items() if n in STATE.users]}


def group_member_of(thread, user_id):
    name = next((n for n in thread['members'] if n in STATE.users and STATE.users[n]['id'] == user_id), None)
    if name is None:
        raise HttpError(404, 'Membre introuvable.')
    return name


@route('DELETE', r'/api/v2/threads/(?P<id>\d+)/members/(?P<user>[^/]+)')
def group_member_remove(req):
    thread, username = group_of(req)
    name = group_member_of(thread, req.params['user'])
    if name != username and thread['members'][username].get('role') not in ('owner', 'admin'):
        raise HttpError(403, 'Action réservée aux administrateurs du groupe.')
    if thread['members'][name].get('role') == 'owner' or (thread['members'][username]['role'] == 'admin'
                                                           and thread['members'][name].get('role') != 'member'):
        raise HttpError(403, 'Vous ne pouvez pas retirer ce membre.')
    del thread['members'][name]
    return {'success': True}


@route('PUT', r'/api/v2/threads/(?P<id>\d+)/members/(?P<user>[^/]+)/role')
def group_member_role(req):
    thread, username = group_of(req, ('owner',))
    name, role = group_member_of(thread, req.params['user']), req.json().get('role')
    if role not in ('admin', 'member') or thread['members'][name].get('role') == 'owner':
        raise invalid({'role': ['Rôle invalide.']})
    thread['members'][name]['role'] = role
    return {'success': True}


@route('PUT', r'/api/v2/threads/(?P<id>\d+)/settings')
def group_settings_update(req):
    thread, username = group_of(req, ('owner', 'admin'))
    body = req.json()
    if 'name' in body and body['name'] is not None:
        if not body['name'].strip():
            raise invalid({'name': ['Le nom du groupe est obligatoire.']})
        thread['title'] = body['name'].strip()
    if body.get('description') is not None:
        thread['description'] = body['description']
    thread.update({k: body[k] for k in GROUP_FIELDS[:6] if body.get(k) is not None})
    return {'thread': thread_dto(thread, username)}


@route('POST', r'/api/v2/threads/(?P<id>\d+)/ghost')
def group_ghost(req):
    thread, username = group_of(req)
    me = thread['members'][username]
    me['is_ghost'] = not me.get('is_ghost', False)
    return {'is_ghost': me['is_ghost']}


# --- admin-ops ---
# The admin's FAQ, settings, logs, server health, alerts, wallets, ledger and support screens.
NAVIGATION['admin'] += [('admin_faq', 'FAQ', '/admin/faq', 'question-mark-circle', None),
                        ('admin_settings', 'Platform settings', '/admin/settings', 'cog-6-tooth', None)]


def platform_settings():
    if not hasattr(STATE, 'platform_settings'):
        STATE.platform_settings = {'site_name': 'M404', 'commission_rate': 0.05, 'escrow_auto_release_days': 7,
                                   'maintenance_mode': False, 'maintenance_message': ''}
    return STATE.platform_settings


def maintenance_admin_passes(handler, off):
    """Maintenance set from the admin's settings lets the admins' own sessions through."""
    sid = SimpleCookie(handler.headers.get('Cookie', '')).get('m404_session') if off.get('admins_pass') else None
    user = STATE.users.get((STATE.sessions.get(sid.value) or {}).get('user') or '') if sid else None
    return bool(user and user['role'] == 'admin')


@route('GET', r'/api/v1/admin/settings')
def admin_settings_get(req):
    admin_user(req)
    return {'settings': platform_settings()}


@route('PUT', r'/api/v1/admin/settings')
def admin_settings_update(req):
    admin_user(req)
    body, errors = req.json(), {}
    name = str(body.get('site_name') or '').strip()
    if not 1 <= len(name) <= 100:
        errors['site_name'] = ['Le nom du site doit contenir de 1 à 100 caractères.']
    try:
        rate, days = float(body.get('commission_rate')), int(body.get('escrow_auto_release_days'))
    except (TypeError, ValueError):
        rate, days = -1, 0
    if not 0 <= rate <= 1:
        errors['commission_rate'] = ['Le taux doit être entre 0 et 1.']
    if not 1 <= days <= 30:
        errors['escrow_auto_release_days'] = ['Entre 1 et 30 jours.']
    message = str(body.get('maintenance_message') or '').strip()
    if len(message) > 500:
        errors['maintenance_message'] = ['500 caractères au plus.']
    if errors:
        raise invalid(errors)
    settings = platform_settings()
    settings.update(site_name=name, commission_rate=rate, escrow_auto_release_days=days,
                    maintenance_mode=bool(body.get('maintenance_mode')), maintenance_message=message)
    STATE.maintenance = {'message': message or 'Service temporairement indisponible. Réessayez plus tard.',
                         'methods': ['GET', 'POST', 'PUT', 'DELETE'], 'admins_pass': True} if settings['maintenance_mode'] else None
    return {'success': True, 'message': 'Paramètres enregistrés.', 'settings': settings}


NAVIGATION['admin'] += [('admin_server_health', 'Server health', '/admin/server-health', 'server', None)]


def health_probe(port):
    """Whether something listens on the loopback port, and how long the connection took."""
    import socket
    start = time.time()
    try:
        socket.create_connection(('127.0.0.1', port), 0.5).close()
        return {'status': 'ok', 'latency_ms': round((time.time() - start) * 1000, 1)}
    except OSError as e:
        return {'status': 'down', 'latency_ms': 0, 'error': str(e)}


@route('GET', r'/api/v1/admin/server-health')
def admin_server_health(req):
    """This machine's CPU (over a tenth of a second), load, memory, disk and uptime; the Tor port's probe; the stand-in's
    own sessions, stored images and queue (the push notifications waiting for their user's device). It runs no
    database, cache, queue workers, crypto daemons or backups."""
    admin_user(req)
    ticks = lambda: [int(n) for n in open('/proc/stat').readline().split()[1:9]]
    before = ticks()
    time.sleep(0.1)
    after = ticks()
    elapsed, idle = sum(after) - sum(before), after[3] + after[4] - before[3] - before[4]
    mem = dict(l.split(':', 1) for l in open('/proc/meminfo').read().splitlines() if ':' in l)
    total, avail = (int(mem[k].split()[0]) for k in ('MemTotal', 'MemAvailable'))
    disk = shutil.disk_usage('/')
    gb = 1024 ** 3
    missing = {'status': 'down', 'latency_ms': 0, 'error': "Pas de service : l'état est en mémoire."}
    return {'system': {'cpu_usage_percent': round(100.0 * (elapsed - idle) / (elapsed or 1), 1), 'load_average': list(os.getloadavg()),
                       'memory': {'usage_percent': round(100.0 * (total - avail) / total, 1)},
                       'disk': {'total_gb': round(disk.total / gb, 1), 'used_gb': round(disk.used / gb, 1),
                                'free_gb': round(disk.free / gb, 1), 'usage_percent': round(100.0 * disk.used / disk.total, 1)},
                       'uptime_seconds': int(float(open('/proc/uptime').read().split()[0]))},
            'infrastructure': {'available': False},
            'services': {'postgresql': missing, 'redis': missing, 'tor': health_probe(int(os.environ.get('M404_TOR_PORT', '9050'))),
                         'queue': {'status': 'ok', 'pending_jobs': sum(map(len, push_state()['pending'].values())),
                                   'failed_jobs': 0, 'workers': 0}},
            'crypto_daemons': {}, 'backups': {'available': False},
            'wal_archive': {'status': 'unknown', 'error': 'Pas de base de données.'},
            'application': {'active_sessions': sum(1 for x in STATE.sessions.values() if x.get('user')),
                            'storage_used_mb': round(sum(len(i['data']) for i in rows('images')) / 1024 ** 2, 2)}}

# Logs (/api/v1/admin/logs): every admin's change that succeeds under /api/v1/admin/ (the routes made before
# and after this point) is logged: its action (the route function's name), target type (the path's first
# segment) and target id.
NAVIGATION['admin'] += [('admin_logs', 'Logs', '/admin/logs', 'document-text', None)]
ADMIN_LOG_PAGE = 20


def admin_logged(method, pattern, fn):
    if method == 'GET' or not pattern.startswith(r'/api/v1/admin/'):
        return fn

    def run(req):
        result = fn(req)
        user = STATE.users.get(req.session['user'] or '')
        if (result[0] if isinstance(result, tuple) else 200) < 400 and user and user['role'] == 'admin':
            entry = {'id': STATE.new_id(), 'admin_id': user['id'], 'admin_username': user['username'],
                     'action': fn.__name__.removeprefix('admin_'), 'target_type': pattern.rstrip('$').split('/')[4],
                     'target_id': req.params.get('id'), 'details': {'method': method, 'path': req.path},
                     'created_at': now_iso()}
            table('admin_logs')[entry['id']] = entry
        return result
    return run


ROUTES[:] = [(m, p, admin_logged(m, p.pattern, fn)) for m, p, fn in ROUTES]
plain_route = route


def route(method, pattern):
    return lambda fn: plain_route(method, pattern)(admin_logged(method, pattern, fn)) and fn


@route('GET', r'/api/v1/admin/logs')
def admin_logs(req):
    admin_user(req)
    logs = sorted(rows('admin_logs'), key=lambda e: int(e['id']), reverse=True)
    admins = sorted({(e['admin_id'], e['admin_username']) for e in logs}, key=lambda a: a[1])
    actions = sorted({e['action'] for e in logs})
    for key in ('admin_id', 'action', 'target_type'):
        if req.arg(key):
            logs = [e for e in logs if str(e[key]) == req.arg(key)]
    if req.arg('date_from'):
        logs = [e for e in logs if e['created_at'][:10] >= req.arg('date_from')]
    if req.arg('date_to'):
        logs = [e for e in logs if e['created_at'][:10] <= req.arg('date_to')]
    page = max(1, int(req.arg('page', '1') or 1))
    return {'logs': logs[(page - 1) * ADMIN_LOG_PAGE:page * ADMIN_LOG_PAGE],
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(logs) // ADMIN_LOG_PAGE)), 'total': len(logs)},
            'admins': [{'id': str(i), 'username': n} for i, n in admins], 'actions': actions}

# Wallets (/api/v1/admin/wallets) and their audit: each wallet's balance against the sum of its own
# transactions (confirmed deposits in, withdrawals out).
NAVIGATION['admin'] += [('admin_wallets', 'Platform wallets', '/admin/wallets', 'wallet', None)]


def admin_currency_sums(items, amount):
    sums = {}
    for i in items:
        s = sums.setdefault(i['currency'], {'total': 0.0, 'count': 0})
        s['total'] += float(i.get(amount) or 0)
        s['count'] += 1
    return sums


@route('GET', r'/api/v1/admin/wallets')
def admin_wallets_overview(req):
    me = admin_user(req)
    admins = sum(u['role'] == 'admin' for u in STATE.users.values())
    wallets = wallet_table('wallets')
    txs = newest_first(wallet_table('wallet_transactions').values())[:20]
    return {'my_label': me['username'], 'my_share': '%d%%' % round(100 / admins), 'rates': WALLET_RATES_EUR,
            'commissions': admin_currency_sums([dict(o, commission=commission_in_currency(o)) for o in rows('orders') if o.get('commission')], 'commission'),
            'escrows_holding': admin_currency_sums([e for e in rows('escrows') if e.get('status') == 'holding'], 'amount'),
            'recent_transactions': [{'id': t['id'], 'type': t['type'], 'amount': t['amount'], 'status': t['status'],
                                     'currency': wallets[t['wallet_id']]['currency'], 'username': wallets[t['wallet_id']]['owner'],
                                     'created_at': t['created_at']} for t in txs]}


@route('GET', r'/api/v1/admin/wallets/health')
def admin_wallets_health(req):
    return wallet_health(req)


@route('GET', r'/api/v1/admin/wallets/audit')
def admin_wallets_audit(req):
    admin_user(req)
    currency = (req.arg('currency') or '').upper()
    audits, txs = [], list(wallet_table('wallet_transactions').values())
    for w in sorted(wallet_table('wallets').values(), key=lambda w: (w['owner'], w['currency'])):
        if currency and w['currency'] != currency:
            continue
        own = [t for t in txs if t['wallet_id'] == w['id']]
        calculated = sum(t['amount'] for t in own if t['type'] == 'deposit' and t['status'] == 'confirmed') - \
            sum(t['amount'] for t in own if t['type'] == 'withdrawal')
        diff = round(w['balance'] - calculated, 8)
        audits.append({'wallet_id': w['id'], 'user_id': STATE.users.get(w['owner'], {}).get('id', ''), 'username': w['owner'],
                       'currency': w['currency'], 'recorded_balance': w['balance'], 'calculated_balance': calculated,
                       'difference': diff, 'has_discrepancy': diff != 0, 'transaction_count': len(own)})
    totals = {}
    for a in audits:
        totals[a['currency']] = round(totals.get(a['currency'], 0.0) + a['difference'], 8)
    return {'wallets': audits, 'summary': {'total_wallets': len(audits), 'discrepancies_found': sum(a['has_discrepancy'] for a in audits),
                                           'total_difference': totals, 'threshold_percent': 0.0, 'audited_at': now_iso()}}

# Ledger (/api/v1/admin/ledger): every wallet transaction, newest first, with each currency's reconciliation
# (confirmed deposits less withdrawals against the wallets' balances).
NAVIGATION['admin'] += [('admin_ledger', 'Ledger', '/admin/ledger', 'book-open', None)]


@route('GET', r'/api/v1/admin/ledger')
def admin_ledger(req):
    admin_user(req)
    wallets = wallet_table('wallets')
    txs = [dict(t, currency=wallets[t['wallet_id']]['currency'], username=wallets[t['wallet_id']]['owner'])
           for t in newest_first(wallet_table('wallet_transactions').values())]
    recon = {}
    for c in sorted({t['currency'] for t in txs}):
        dep = sum(t['amount'] for t in txs if t['currency'] == c and t['type'] == 'deposit' and t['status'] == 'confirmed')
        out = sum(t['amount'] for t in txs if t['currency'] == c and t['type'] == 'withdrawal')
        held = sum(w['balance'] for w in wallets.values() if w['currency'] == c)
        diff = round(dep - out - held, 8)
        recon[c] = {'total_deposits': dep, 'total_withdrawals': out, 'net_flow': dep - out, 'total_balances': held,
                    'active_escrows': sum(float(e.get('amount') or 0) for e in rows('escrows')
                                          if e.get('status') == 'holding' and e.get('currency') == c),
                    'accounted_total': held, 'difference': diff, 'is_balanced': diff == 0, 'eur_rate': WALLET_RATES_EUR[c]}
    for key in ('currency', 'status'):
        if req.arg(key):
            txs = [t for t in txs if t[key] == req.arg(key)]
    if req.arg('search'):
        q = req.arg('search').lower()
        txs = [t for t in txs if q in t['username'].lower() or q in (t['txid'] or '').lower()]
    counts = {}
    for t in txs:
        counts[t['type']] = counts.get(t['type'], 0) + 1
    if req.arg('type'):
        txs = [t for t in txs if t['type'] == req.arg('type')]
    per, page = int(req.arg('per_page', '30')), max(1, int(req.arg('page', '1')))
    return {'reconciliation': recon, 'type_counts': counts, 'types': sorted(counts), 'currencies': sorted(recon),
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(txs) // per)), 'total': len(txs)},
            'transactions': [{'id': t['id'], 'type': t['type'], 'amount': t['amount'], 'currency': t['currency'],
                              'eur_value': t['amount'] * WALLET_RATES_EUR[t['currency']], 'status': t['status'],
                              'username': t['username'], 'user_id': STATE.users.get(t['username'], {}).get('id'),
                              'txid': t['txid'], 'created_at': t['created_at']} for t in txs[(page - 1) * per:page * per]]}

# Alerts (/api/v1/admin/alerts): what needs an admin, read from the state: each open dispute (critical,
# with its order), each withdrawal awaiting review (warning), maintenance mode (info). An acknowledgement
# is kept by alert id.
NAVIGATION['admin'] += [('admin_alerts', 'Alerts', '/admin/alerts', 'bell-alert', None)]


def admin_alerts_all():
    acks, found = table('alert_acks'), []
    for d in rows('disputes'):
        if d['status'] == 'open':
            order = STATE.orders.get(d['order_id'], {})
            found.append({'id': 'dispute-' + d['id'], 'severity': 'critical', 'type': 'dispute', 'title': 'Litige ouvert',
                          'message': 'Commande %s : %s' % (order.get('order_number', d['order_id']), DISPUTE_REASONS.get(d['reason'], d['reason'])),
                          'details': d['description'], 'order_id': d['order_id'], 'created_at': d['created_at']})
    for x in rows('withdrawals'):
        if x['needs_review'] and x['status'] == 'pending':
            w = wallet_table('wallets')[x['wallet_id']]
            found.append({'id': 'withdrawal-' + x['id'], 'severity': 'warning', 'type': 'withdrawal', 'title': 'Retrait à valider',
                          'message': '%.8f %s — %s' % (x['amount'], w['currency'], w['owner']), 'details': x['address'],
                          'order_id': None, 'created_at': x['created_at']})
    if platform_settings()['maintenance_mode']:
        found.append({'id': 'maintenance', 'severity': 'info', 'type': 'maintenance', 'title': 'Maintenance active',
                      'message': platform_settings()['maintenance_message'], 'details': None, 'order_id': None, 'created_at': now_iso()})
    for a in found:
        a['is_acknowledged'] = a['id'] in acks
    return sorted(found, key=lambda a: a['created_at'], reverse=True)


@route('GET', r'/api/v1/admin/alerts')
def admin_alerts(req):
    admin_user(req)
    alerts = admin_alerts_all()
    counts = {'unacknowledged': sum(not a['is_acknowledged'] for a in alerts),
              **{k: sum(a['severity'] == k for a in alerts) for k in ('critical', 'warning', 'info')}}
    for key in ('severity', 'type'):
        if req.arg(key):
            alerts = [a for a in alerts if a[key] == req.arg(key)]
    if req.arg('acknowledged') in ('0', '1'):
        alerts = [a for a in alerts if a['is_acknowledged'] == (req.arg('acknowledged') == '1')]
    page = max(1, int(req.arg('page', '1')))
    return {'alerts': alerts[(page - 1) * 20:page * 20], 'counts': counts,
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(alerts) // 20)), 'total': len(alerts)}}


@route('POST', r'/api/v1/admin/alerts/acknowledge-all')
def admin_alerts_acknowledge_all(req):
    admin_user(req)
    for a in admin_alerts_all():
        table('alert_acks').setdefault(a['id'], now_iso())
    return {'success': True, 'message': 'Alertes marquées comme vues.'}


@route('POST', r'/api/v1/admin/alerts/(?P<id>[^/]+)/acknowledge')
def admin_alert_acknowledge(req):
    admin_user(req)
    if req.params['id'] not in {a['id'] for a in admin_alerts_all()}:
        raise HttpError(404, 'Alerte introuvable.')
    table('alert_acks').setdefault(req.params['id'], now_iso())
    return {'success': True, 'message': 'Alerte marquée comme vue.'}

# Support (/api/v1/admin/support/tickets): every user's ticket for the admins, by status or subject; an admin
# closes and reopens them (the messages are read and answered through /api/v1/support/tickets).
NAVIGATION['admin'] += [('admin_support', 'Support', '/admin/support', 'ticket', None)]
ADMIN_TICKET_STATUSES = ('open', 'awaiting_user', 'closed')


def admin_ticket(req):
    admin_user(req)
    ticket = tickets_table().get(req.params['id'])
    if ticket is None:
        raise HttpError(404, 'Demande introuvable.')
    return ticket


@route('GET', r'/api/v1/admin/support/tickets')
def admin_support_tickets(req):
    admin_user(req)
    tickets = sorted(tickets_table().values(), key=lambda t: t['updated_at'], reverse=True)
    counts = {'total': len(tickets), 'open': sum(t['status'] == 'open' for t in tickets), 'awaiting_admin': sum(t['status'] == 'open' for t in tickets),
              'awaiting_user': sum(t['status'] == 'awaiting_user' for t in tickets), 'closed': sum(t['status'] == 'closed' for t in tickets)}
    if req.arg('status'):
        tickets = [t for t in tickets if t['status'] == req.arg('status')]
    if req.arg('search'):
        tickets = [t for t in tickets if req.arg('search').lower() in t['subject'].lower()]
    page = max(1, int(req.arg('page', '1')))
    return {'tickets': [dict(ticket_summary(t), username=t['owner']) for t in tickets[(page - 1) * 20:page * 20]],
            'counts': counts, 'statuses': list(ADMIN_TICKET_STATUSES),
            'pagination': {'current_page': page, 'last_page': max(1, -(-len(tickets) // 20)), 'total': len(tickets)}}


@route('POST', r'/api/v1/admin/support/tickets/(?P<id>[^/]+)/close')
def admin_support_close(req):
    admin_ticket(req)['status'] = 'closed'
    return {'success': True, 'message': 'Demande fermée.'}


@route('POST', r'/api/v1/admin/support/tickets/(?P<id>[^/]+)/reopen')
def admin_support_reopen(req):
    admin_ticket(req)['status'] = 'open'
    return {'success': True, 'message': 'Demande rouverte.'}



# --- admin-content ---
# Admin disputes (AdminDisputesApi): the disputes the buyers open, read with both sides' messages; the admin writes to both
# sides, marks one under review and resolves it: 'buyer' refunds the escrow, 'vendor' releases it, 'split' releases it with
# the buyer's share ('buyer_ratio'); the order follows (refunded or completed) and both sides read the outcome.

NAVIGATION['admin'] += [('admin_disputes', 'Disputes', '/admin/disputes', 'shield-exclamation', None)]
DISPUTE_STATUS.update(under_review='En examen', resolved_buyer="Résolu pour l'acheteur", resolved_vendor='Résolu pour le vendeur',
                      resolved_split='Résolu par partage')
DISPUTE_ROLES = {'buyer': 'Acheteur', 'vendor': 'Vendeur', 'admin': 'Administrateur'}


def admin_dispute_escrow(d):
    order = STATE.orders[d['order_id']]
    return order, next((e for e in escrows_of([order])), None) or {'id': '-', 'amount': 0.0, 'currency': order['currency'], 'status': ''}


@route('GET', r'/api/v1/admin/disputes')
def admin_disputes(req):
    admin_user(req)
    search, status = (req.arg('search') or '').strip().lower(), req.arg('status')
    every = sorted(rows('disputes'), key=lambda d: int(d['id']), reverse=True)
    found = []
    for d in every:
        order, escrow = admin_dispute_escrow(d)
        if (not status or d['status'] == status) and (search in order['order_number'].lower() or search in d['buyer'].lower()):
            found.append({'id': d['id'], 'escrow_id': escrow['id'], 'order_number': order['order_number'], 'buyer_username': d['buyer'],
                          'shop_name': STATE.shops[d['shop_id']]['name'], 'reason': d['reason'], 'reason_label': DISPUTE_REASONS[d['reason']],
                          'amount': float(escrow['amount']), 'currency': escrow['currency'], 'status': d['status'],
                          'status_label': DISPUTE_STATUS.get(d['status'], d['status']), 'created_at': d['created_at']})
    page, paging = page_of(found, req.arg('page'))
    return {'disputes': page, 'pagination': paging, 'statuses': list(DISPUTE_STATUS),
            'counts': {'total': len(every), 'open': sum(d['status'] == 'open' for d in every),
                       'under_review': sum(d['status'] == 'under_review' for d in every),
                       'resolved': sum(d['status'].startswith('resolved') for d in every)}}


def admin_dispute(req):
    me, d = admin_user(req), table('disputes').get(req.params['id'])
    if d is None:
        raise HttpError(404, 'Litige introuvable.')
    return me, d


@route('GET', r'/api/v1/admin/disputes/(?P<id>\d+)')
def admin_dispute_detail(req):
    _, d = admin_dispute(req)
    order, escrow = admin_dispute_escrow(d)
    shop, buyer = STATE.shops[d['shop_id']], find_user(d['buyer']) or {}
    commission = commission_in_currency(order)
    events = [{'type': 'disputed', 'type_label': 'Litige ouvert', 'actor_type': 'buyer', 'created_at': d['created_at'], 'details': None}]
    if d.get('resolved_at'):
        events.append({'type': escrow['status'], 'type_label': DISPUTE_STATUS[d['status']], 'actor_type': 'admin', 'created_at': d['resolved_at'],
                       'details': {'buyer_ratio': d.get('buyer_ratio'), 'resolved_by': d.get('resolved_by')}})
    return {'dispute': {'status': d['status'], 'can_add_message': d['status'] in ('open', 'under_review')},
            'escrow': {'id': escrow['id'], 'amount': float(escrow['amount']), 'currency': escrow['currency'],
                       'vendor_amount': float(escrow['amount']) - commission, 'commission_amount': commission, 'status': escrow['status'],
                       'order_number': order['order_number'], 'tracking_added_at': None, 'auto_release_at': None},
            'buyer': {'id': buyer.get('id'), 'username': d['buyer'], 'created_at': buyer.get('created_at')},
            'vendor': {'user_id': (find_user(shop['owner']) or {}).get('id'), 'username': shop['owner'], 'shop_name': shop['name'],
                       'shop_id': shop['id']},
            'messages': [{'id': m['id'], 'message': m['message'], 'sender_username': m['sender'], 'role': m['sender_role'],
                          'role_label': DISPUTE_ROLES.get(m['sender_role'], m['sender_role']), 'created_at': m['created_at'],
                          'has_attachments': False} for m in d['messages']],
            'escrow_events': events}


@route('POST', r'/api/v1/admin/disputes/(?P<id>\d+)/message')
def admin_dispute_message(req):
    me, d = admin_dispute(req)
    text = str(req.json().get('message') or '').strip()
    if not text:
        raise invalid({'message': ['Le message est vide.']})
    if d['status'] not in ('open', 'under_review'):
        return 422, {'success': False, 'error': 'Ce litige est clos.'}
    d['messages'].append({'id': STATE.new_id(), 'message': text, 'sender': me['username'], 'sender_role': 'admin', 'created_at': now_iso()})
    return {'success': True, 'message': 'Message envoyé aux deux parties.'}


@route('POST', r'/api/v1/admin/disputes/(?P<id>\d+)/under-review')
def admin_dispute_under_review(req):
    _, d = admin_dispute(req)
    if d['status'] != 'open':
        return 422, {'success': False, 'error': "Ce litige n'est plus ouvert."}
    d['status'] = 'under_review'
    return {'success': True, 'message': 'Litige en examen.'}


@route('PUT', r'/api/v1/admin/disputes/(?P<id>\d+)/resolve')
def admin_dispute_resolve(req):
    me, d = admin_dispute(req)
    body = req.json()
    resolution, notes, ratio = str(body.get('resolution') or ''), str(body.get('notes') or '').strip(), body.get('buyer_ratio')
    if d['status'] not in ('open', 'under_review'):
        return 422, {'success': False, 'error': 'Ce litige est déjà résolu.'}
    errors = {}
    if resolution not in ('buyer', 'vendor', 'split'):
        errors['resolution'] = ["Cette résolution n'est pas valide."]
    if resolution == 'split' and not (isinstance(ratio, (int, float)) and 0 < ratio < 1):
        errors['buyer_ratio'] = ["La part de l'acheteur doit être entre 0 et 1."]
    if not notes:
        errors['notes'] = ['Les notes de résolution sont requises.']
    if errors:
        raise invalid(errors)
    order, escrow = admin_dispute_escrow(d)
    now = now_iso()
    d.update(status='resolved_' + resolution, resolution_notes=notes, resolved_by=me['username'], resolved_at=now,
             buyer_ratio=ratio if resolution == 'split' else None)
    escrow.update(status='refunded' if resolution == 'buyer' else 'released', released_at=None if resolution == 'buyer' else now)
    order['status'] = 'refunded' if resolution == 'buyer' else 'completed'
    order.setdefault('history', []).append({'status': order['status'], 'reason': notes, 'changed_by': me['username'], 'created_at': now})
    return {'success': True, 'message': 'Litige résolu.'}


# Admin chat rooms (AdminChatApi): the group conversations (threads of type 'group', with their 'creator' and who may write
# in them, 'who_can_send': all, admins or creator); the admin renames one, describes it and sets who writes.
# POST /__group-thread {"creator", "title", "members"} makes one (the app's group creation is the messaging area's).

NAVIGATION['admin'] += [('admin_chat_rooms', 'Chat rooms', '/admin/chat/rooms', 'user-group', None)]
ROOM_SENDERS = ('all', 'admins', 'creator')


@route('POST', r'/__group-thread')
def operator_group_thread(req):
    body = req.json()
    names = [body.get('creator')] + list(body.get('members') or [])
    if any(find_user(n) is None for n in names):
        raise HttpError(422, 'Utilisateur inconnu.')
    tid = STATE.new_id()
    STATE.threads[tid] = {'id': tid, 'type': 'group', 'title': body.get('title'), 'description': body.get('description'),
                          'encryption_mode': 'e2e_pfs', 'created_at': stamp(), 'last_message_at': None, 'last_message': None,
                          'creator': names[0], 'who_can_send': 'all',
                          'members': {n: {'role': 'owner' if i == 0 else 'member'} for i, n in enumerate(names)}}
    return 201, {'id': tid}


def admin_room_dto(t):
    messages_changed()
    return {'id': t['id'], 'name': t.get('title') or '', 'description': t.get('description'), 'member_count': len(t['members']),
            'messages_count': sum(m['thread_id'] == t['id'] and not m.get('is_deleted') for m in STATE.messages.values()),
            'who_can_send': t.get('who_can_send', 'all'), 'creator_username': t.get('creator'), 'last_message_at': t.get('last_message_at')}


@route('GET', r'/api/v1/admin/chat/rooms')
def admin_chat_rooms(req):
    admin_user(req)
    rooms = sorted((t for t in STATE.threads.values() if t['type'] == 'group'), key=lambda t: int(t['id']))
    return {'rooms': [admin_room_dto(t) for t in rooms]}


@route('PUT', r'/api/v1/admin/chat/rooms/(?P<id>\d+)')
def admin_chat_room_update(req):
    admin_user(req)
    room, body = STATE.threads.get(req.params['id']), req.json()
    if room is None or room['type'] != 'group':
        raise HttpError(404, 'Salon introuvable.')
    name, who = str(body.get('name') or '').strip(), body.get('who_can_send')
    if not 1 <= len(name) <= 100:
        return 422, {'success': False, 'message': 'Le nom doit contenir de 1 à 100 caractères.'}
    if who not in ROOM_SENDERS:
        return 422, {'success': False, 'message': "Ce réglage d'envoi n'est pas valide."}
    room.update(title=name, description=(str(body.get('description') or '').strip() or None), who_can_send=who)
    return {'success': True, 'message': 'Salon enregistré.'}


# Admin channels (AdminChannelApi): announcement channels {'id', 'name', 'slug', 'description', 'is_active', 'is_mandatory',
# 'messages': [{'id', 'sender', 'content', 'reply_to_id', 'is_deleted', 'created_at'}]}; the admin creates, edits and
# deletes them and posts in them (GET .../messages?since= gives what came after a poll's server_time).

NAVIGATION['admin'] += [('admin_channels', 'Channels', '/admin/channels', 'chat-bubble-bottom-center-text', None)]


def admin_channel_dto(c):
    return {k: c[k] for k in ('id', 'name', 'slug', 'description', 'is_active', 'is_mandatory')}


def admin_channel(req):
    admin_user(req)
    c = table('admin_channels').get(req.params['id'])
    if c is None:
        raise HttpError(404, 'Canal introuvable.')
    return c


@route('GET', r'/api/v1/admin/channels')
def admin_channels(req):
    admin_user(req)
    every = sorted(table('admin_channels').values(), key=lambda c: int(c['id']))
    active = sum(c['is_active'] for c in every)
    return {'channels': [admin_channel_dto(c) for c in every], 'counts': {'total': len(every), 'active': active, 'inactive': len(every) - active}}


@route('GET', r'/api/v1/admin/channels/(?P<id>\d+)')
def admin_channel_detail(req):
    return {'channel': admin_channel_dto(admin_channel(req))}


def admin_channel_save(req, channel):
    body, channels = req.json(), table('admin_channels')
    name = str(body.get('name') or '').strip()
    slug = str(body.get('slug') or '').strip() or re.sub(r'[^a-z0-9]+', '-', name.lower()).strip('-')
    if not 1 <= len(name) <= 100:
        return 422, {'success': False, 'message': 'Le nom doit contenir de 1 à 100 caractères.'}
    if not re.fullmatch(r'[a-z0-9-]+', slug) or any(c['slug'] == slug and c is not channel for c in channels.values()):
        return 422, {'success': False, 'message': 'Ce slug est invalide ou déjà pris.'}
    if channel is None:
        channel = {'id': STATE.new_id(), 'messages': []}
        channels[channel['id']] = channel
    channel.update(name=name, slug=slug, description=str(body.get('description') or '').strip() or None,
                   is_active=bool(body.get('is_active', True)), is_mandatory=bool(body.get('is_mandatory', False)))
    return {'success': True, 'message': 'Canal enregistré.', 'channel': admin_channel_dto(channel)}


@route('POST', r'/api/v1/admin/channels')
def admin_channel_create(req):
    admin_user(req)
    return admin_channel_save(req, None)


@route('PUT', r'/api/v1/admin/channels/(?P<id>\d+)')
def admin_channel_update(req):
    return admin_channel_save(req, admin_channel(req))


@route('DELETE', r'/api/v1/admin/channels/(?P<id>\d+)')
def admin_channel_delete(req):
    del table('admin_channels')[admin_channel(req)['id']]
    return {'success': True, 'message': 'Canal supprimé.'}


@route('GET', r'/api/v1/admin/channels/(?P<id>\d+)/messages')
def admin_channel_messages(req):
    c, since = admin_channel(req), req.arg('since') or ''
    by_id = {m['id']: m for m in c['messages']}
    out = []
    for m in c['messages']:
        if m['created_at'] > since:
            sender, reply = find_user(m['sender']) or {}, by_id.get(m['reply_to_id'])
            out.append({'id': m['id'], 'sender_id': sender.get('id', ''), 'sender_username': m['sender'],
                        'content': None if m['is_deleted'] else m['content'], 'type': 'text', 'created_at': m['created_at'],
                        'is_deleted': m['is_deleted'], 'reply_to_id': m['reply_to_id'],
                        'reply_to': {'id': reply['id'], 'sender_username': reply['sender'], 'content': reply['content']} if reply else None})
    return {'messages': out, 'server_time': stamp()}


@route('POST', r'/api/v1/admin/channels/(?P<id>\d+)/messages')
def admin_channel_post(req):
    c, me, body = admin_channel(req), req.user(), req.json()
    content = str(body.get('content') or '').strip()
    if not content:
        raise invalid({'content': ['Le message est vide.']})
    if not c['is_active']:
        return 422, {'success': False, 'error': 'Ce canal est inactif.'}
    c['messages'].append({'id': STATE.new_id(), 'sender': me['username'], 'content': content, 'reply_to_id': body.get('reply_to_id'),
                          'is_deleted': False, 'created_at': stamp()})
    return 201, {'success': True}


@route('DELETE', r'/api/v1/admin/channels/(?P<id>\d+)/messages/(?P<mid>\d+)')
def admin_channel_message_delete(req):
    m = next((m for m in admin_channel(req)['messages'] if m['id'] == req.params['mid']), None)
    if m is None:
        raise HttpError(404, 'Message introuvable.')
    m['is_deleted'] = True
    return {'success': True}


# --- vendor-catalog ---
# The wholesale catalog a vendor buys from (VendorCatalogApi): the active products of the grossistes' shops, their shops,
# the vendor's catalog cart (user['catalog_cart'] lines {'id', 'product_id', 'variant_id', 'quantity'}) priced by the
# product's tiers for the line's quantity, and the checkout: one order per grossiste shop in STATE.orders (flag
# 'catalog'), 'pending' until its address is paid (POST /__credit-address), seen by the grossiste in /api/v1/vendor/orders.

def vendor_catalog_user(req):
    user = req.user()
    if user['role'] != 'vendor':
        raise HttpError(403, 'Accès réservé aux vendeurs.')
    return user


def vendor_catalog_shops():
    return [s for s in STATE.shops.values() if s['is_active'] and (find_user(s['owner']) or {}).get('role') == 'grossiste']


def vendor_catalog_products():
    shops = {s['id'] for s in vendor_catalog_shops()}
    return sorted((p for p in STATE.products.values() if p['is_active'] and p['shop_id'] in shops),
                  key=lambda p: int(p['id']), reverse=True)


def vendor_catalog_summary(p):
    shop = STATE.shops[p['shop_id']]
    return {**{k: p.get(k) for k in ('id', 'slug', 'title', 'price', 'stock', 'is_digital', 'ships_from', 'primary_image_url',
                                      'thumbnail_url')},
            'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']}, 'category': category_summary(p['category_id'])}


def vendor_catalog_shop_dto(shop):
    return {**{k: shop.get(k) for k in ('id', 'name', 'slug', 'description', 'is_vacation')},
            'products_count': sum(p['shop_id'] == shop['id'] for p in vendor_catalog_products())}


def vendor_catalog_unit_price(p, variant_id, quantity):
    """The unit price for this quantity: the base price (plus the variant's modifier), then the highest tier reached,
    a fixed unit price or a percentage off."""
    variant = next((v for v in p.get('variants') or [] if v['id'] == variant_id), None)
    price = p['price'] + (variant['price_modifier'] if variant else 0.0)
    tiers = [t for t in p.get('price_tiers') or [] if t['min_quantity'] <= quantity]
    if p.get('tier_type') and tiers:
        tier = max(tiers, key=lambda t: t['min_quantity'])
        price = price * (1 - tier['value'] / 100) if p['tier_type'] == 'percentage' else tier['value']
    return round(price, 2)


def vendor_catalog_lines(user):
    lines = []
    for line in user.setdefault('catalog_cart', []):
        p = STATE.products.get(line['product_id'])
        if p is None:
            continue
        variant = next((v for v in p.get('variants') or [] if v['id'] == line['variant_id']), None)
        price = vendor_catalog_unit_price(p, line['variant_id'], line['quantity'])
        lines.append({'id': line['id'], 'quantity': line['quantity'], 'price': price,
                      'item_total': round(price * line['quantity'], 2), 'product': vendor_catalog_summary(p),
                      'variant': {'id': variant['id'], 'name': variant['name'], 'price_modifier': variant['price_modifier']}
                      if variant else None})
    return lines


def vendor_catalog_cart_dto(user):
    lines = vendor_catalog_lines(user)
    return {'items': lines, 'subtotal': round(sum(i['item_total'] for i in lines), 2),
            'item_count': sum(i['quantity'] for i in lines)}


@route('GET', r'/api/v1/vendor/catalog')
def vendor_catalog_browse(req):
    vendor_catalog_user(req)
    q, category, shop = (req.arg('q') or '').lower(), req.arg('category'), req.arg('shop')
    found = [p for p in vendor_catalog_products() if q in p['title'].lower()
             and (not category or (category_summary(p['category_id']) or {}).get('slug') == category)
             and (not shop or STATE.shops[p['shop_id']]['slug'] == shop)]
    sort = req.arg('sort') or 'newest'
    if sort in ('price_asc', 'price_desc'):
        found.sort(key=lambda p: p['price'], reverse=sort == 'price_desc')
    elif sort == 'popular':
        found.sort(key=lambda p: p.get('sales_count', 0), reverse=True)
    items, paging = page_of(found, req.arg('page'))
    cats = {p['category_id'] for p in vendor_catalog_products()}
    return {'products': {'data': [vendor_catalog_summary(p) for p in items], **paging},
            'categories': [{**category_summary(c), 'products_count': sum(p['category_id'] == c for p in vendor_catalog_products())}
                           for c in sorted(cats, key=str) if category_summary(c)],
            'grossiste_shops': [{k: s[k] for k in ('id', 'name', 'slug')} for s in vendor_catalog_shops()],
            'filters': {'q': req.arg('q'), 'category': category, 'shop': shop, 'sort': sort}}


@route('GET', r'/api/v1/vendor/catalog/products/(?P<slug>[^/]+)')
def vendor_catalog_product(req):
    vendor_catalog_user(req)
    p = next((p for p in vendor_catalog_products() if p['slug'] == req.params['slug']), None)
    if p is None:
        raise HttpError(404, 'Produit introuvable.')
    related = [q for q in vendor_catalog_products() if q['shop_id'] == p['shop_id'] and q['id'] != p['id']][:6]
    return {'product': {**vendor_catalog_summary(p), 'description': p['description'], 'images': p['images'],
                        'variants': p.get('variants') or [], 'pricing_mode': p['pricing_mode'], 'tier_type': p.get('tier_type'),
                        'price_tiers': [{k: t[k] for k in ('id', 'sku_id', 'min_quantity', 'value')} for t in p.get('price_tiers') or []]},
            'related_products': [vendor_catalog_summary(q) for q in related]}


@route('GET', r'/api/v1/vendor/catalog/shops')
def vendor_catalog_shop_list(req):
    vendor_catalog_user(req)
    items, paging = page_of(sorted(vendor_catalog_shops(), key=lambda s: s['name']), req.arg('page'))
    return {'shops': {'data': [vendor_catalog_shop_dto(s) for s in items], **paging}}


@route('GET', r'/api/v1/vendor/catalog/shops/(?P<slug>[^/]+)')
def vendor_catalog_shop(req):
    vendor_catalog_user(req)
    shop = next((s for s in vendor_catalog_shops() if s['slug'] == req.params['slug']), None)
    if shop is None:
        raise HttpError(404, 'Boutique introuvable.')
    items, paging = page_of([p for p in vendor_catalog_products() if p['shop_id'] == shop['id']], req.arg('page'))
    return {'shop': vendor_catalog_shop_dto(shop), 'products': {'data': [vendor_catalog_summary(p) for p in items], **paging}}


@route('GET', r'/api/v1/vendor/catalog/cart')
def vendor_catalog_cart(req):
    return vendor_catalog_cart_dto(vendor_catalog_user(req))


def vendor_catalog_stock_error(p, quantity):
    if p['stock'] != -1 and quantity > p['stock']:
        return 422, {'success': False, 'error': 'Stock insuffisant (%d disponibles).' % p['stock']}
    return None


@route('POST', r'/api/v1/vendor/catalog/cart/add')
def vendor_catalog_cart_add(req):
    user, body = vendor_catalog_user(req), req.json()
    p = next((p for p in vendor_catalog_products() if p['id'] == str(body.get('product_id'))), None)
    if p is None:
        raise HttpError(404, 'Produit introuvable.')
    quantity, variant_id = int(body.get('quantity') or 1), body.get('variant_id')
    if quantity < 1:
        return 422, {'success': False, 'error': 'Quantité invalide.'}
    cart = user.setdefault('catalog_cart', [])
    line = next((l for l in cart if l['product_id'] == p['id'] and l['variant_id'] == variant_id), None)
    refused = vendor_catalog_stock_error(p, quantity + (line['quantity'] if line else 0))
    if refused:
        return refused
    if line:
        line['quantity'] += quantity
    else:
        cart.append({'id': int(STATE.new_id()), 'product_id': p['id'], 'variant_id': variant_id, 'quantity': quantity})
    return {'success': True, 'message': 'Ajouté au panier.', 'cart_count': len(cart)}


def vendor_catalog_cart_line(req, user):
    line = next((l for l in user.setdefault('catalog_cart', []) if l['id'] == int(req.params['id'])), None)
    if line is None:
        raise HttpError(404, 'Article introuvable.')
    return line


@route('PUT', r'/api/v1/vendor/catalog/cart/(?P<id>\d+)')
def vendor_catalog_cart_update(req):
    user = vendor_catalog_user(req)
    line, quantity = vendor_catalog_cart_line(req, user), int(req.json().get('quantity') or 0)
    if quantity < 1:
        return 422, {'success': False, 'error': 'Quantité invalide.'}
    refused = vendor_catalog_stock_error(STATE.products[line['product_id']], quantity)
    if refused:
        return refused
    line['quantity'] = quantity
    return {'success': True, 'message': 'Quantité mise à jour.', 'cart_count': len(user['catalog_cart'])}


@route('DELETE', r'/api/v1/vendor/catalog/cart/(?P<id>\d+)')
def vendor_catalog_cart_remove(req):
    user = vendor_catalog_user(req)
    user['catalog_cart'].remove(vendor_catalog_cart_line(req, user))
    return {'success': True, 'message': 'Article supprimé.', 'cart_count': len(user['catalog_cart'])}


@route('GET', r'/api/v1/vendor/catalog/checkout')
def vendor_catalog_checkout(req):
    cart = vendor_catalog_cart_dto(vendor_catalog_user(req))
    return {**cart, 'currencies': list(WALLET_CHAINS)}


@route('POST', r'/api/v1/vendor/catalog/checkout')
def vendor_catalog_checkout_place(req):
    user, body = vendor_catalog_user(req), req.json()
    lines = vendor_catalog_lines(user)
    currency = str(body.get('currency') or '').upper()
    if not lines:
        return 422, {'success': False, 'error': 'Votre panier est vide.'}
    if currency not in WALLET_CHAINS:
        return 422, {'success': False, 'error': 'Devise non prise en charge.'}
    first = None
    for shop_id in dict.fromkeys(i['product']['shop']['id'] for i in lines):
        mine = [i for i in lines if i['product']['shop']['id'] == shop_id]
        total, oid, now = round(sum(i['item_total'] for i in mine), 2), STATE.new_id(), now_iso()
        STATE.orders[oid] = {
            'id': oid, 'shop_id': shop_id, 'order_number': 'CAT-%06d' % int(oid), 'buyer': user['username'], 'catalog': True,
            'status': 'pending', 'subtotal': total, 'total': total, 'currency': currency,
            'crypto_amount': round(total / WALLET_RATES_EUR[currency], 8), 'payment_address': new_chain_address(currency),
            'received': 0.0, 'shipping_info': str(body.get('shipping_info') or '').strip() or None,
            'commission': round(total * 0.05, 8), 'commission_rate': 5.0,
            'items': [{'product_id': i['product']['id'], 'title': i['product']['title'], 'quantity': i['quantity'],
                       'unit_price': i['price'], 'variant': i['variant'], 'shop_id': shop_id} for i in mine],
            'is_express': False, 'livreur_id': None, 'assigned_at': None, 'created_at': now, 'paid_at': None,
            'expires_at': now_iso(time.time() + PAYMENT_WINDOW),
            'history': [{'status': 'pending', 'reason': None, 'changed_by': None, 'created_at': now}]}
        first = first or oid
    user['catalog_cart'] = []
    return 201, {'success': True, 'message': 'Commande créée.', 'order_id': first}


def vendor_catalog_order(req, key='id'):
    user = vendor_catalog_user(req)
    order = STATE.orders.get(req.params[key])
    if order is None or not order.get('catalog') or order['buyer'] != user['username']:
        raise HttpError(404, 'Commande introuvable.')
    return order


def vendor_catalog_order_summary(o):
    return {**{k: o.get(k) for k in ('id', 'order_number', 'status', 'currency', 'total', 'created_at')},
            'items_count': sum(i['quantity'] for i in o['items']), 'shop': vendor_catalog_shop_dto(STATE.shops[o['shop_id']])}


@route('GET', r'/api/v1/vendor/catalog/checkout/payment/(?P<id>\d+)')
def vendor_catalog_payment(req):
    o = vendor_catalog_order(req)
    return {'order': {**{k: o.get(k) for k in ('id', 'order_number', 'status', 'currency', 'total', 'payment_address',
                                               'expires_at', 'created_at')}, 'crypto_amount': '%.8f' % o['crypto_amount']}}


@route('GET', r'/api/v1/vendor/catalog/orders')
def vendor_catalog_orders(req):
    user = vendor_catalog_user(req)
    mine = sorted((o for o in STATE.orders.values() if o.get('catalog') and o['buyer'] == user['username']),
                  key=lambda o: int(o['id']), reverse=True)
    items, paging = page_of(mine, req.arg('page'))
    return {'orders': {'data': [vendor_catalog_order_summary(o) for o in items], **paging}}


@route('GET', r'/api/v1/vendor/catalog/orders/(?P<id>\d+)')
def vendor_catalog_order_detail(req):
    o = vendor_catalog_order(req)
    shop = STATE.shops[o['shop_id']]
    return {'order': {**vendor_catalog_order_summary(o), 'crypto_amount': '%.8f' % o['crypto_amount'],
                      'payment_address': o.get('payment_address'), 'shipping_info': o.get('shipping_info'),
                      'tracking_number': next((i['tracking_number'] for i in o['items'] if i.get('tracking_number')), None),
                      'updated_at': o['history'][-1]['created_at'],
                      'items': [{'id': n + 1, 'quantity': i['quantity'], 'price': i['unit_price'],
                                 'total': round(i['quantity'] * i['unit_price'], 2), 'variant': i.get('variant'),
                                 'product': {'id': i['product_id'], 'slug': (STATE.products.get(i['product_id']) or {}).get('slug', ''),
                                             'title': i['title'], 'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']}}}
                                for n, i in enumerate(o['items'])],
                      'status_history': [{'status': h['status'], 'comment': h.get('reason'), 'created_at': h['created_at']}
                                         for h in o['history']]}}


# --- express ---

import math  # noqa: E402 (zone containment: great-circle distance)

# Express buying (ExpressApi): products of the vendor express zones (type 'express', see vendor-zones) whose
# circle holds the buyer's position, the buyer's express cart (user['express_cart'] {'lat', 'lng', 'type',
# 'instructions', 'items': [{'id', 'product_id', 'quantity', 'zone_id'}]}), its checkout into an order of
# STATE.orders (is_express, seen by the vendor's order endpoints) and the order's express status (its delivery).

def express_distance_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def express_zones_at(lat, lng):
    return [z for z in STATE.zones.values() if z.get('type') == 'express' and z.get('is_active') is not False
            and STATE.shops.get(z['shop_id'], {}).get('is_active')
            and express_distance_m(lat, lng, float(z['center_lat']), float(z['center_lng'])) <= float(z['radius_meters'])]


def express_zone_of(p, zones):
    return next((z for z in zones if z['shop_id'] == p['shop_id'] and str(z['id']) in map(str, p['express_zone_ids'])), None)


def express_position(req):
    try:
        return float(req.arg('lat')), float(req.arg('lng'))
    except (TypeError, ValueError):
        raise invalid({'lat': ['Position requise.']})


@route('GET', r'/api/v1/express/products')
def express_products(req):
    zones = express_zones_at(*express_position(req))
    found = [(p, express_zone_of(p, zones)) for p in live_products()]
    found = [(p, z) for p, z in found if z is not None]
    if req.arg('category_id'):
        found = [(p, z) for p, z in found if p['category_id'] in with_children(int(req.arg('category_id')))]
    sort = req.arg('sort') or 'popular'
    if sort in ('price_asc', 'price_desc'):
        found.sort(key=lambda x: effective_price(x[0]), reverse=sort == 'price_desc')
    elif sort == 'newest':
        found.sort(key=lambda x: x[0]['created_at'], reverse=True)
    page, per = max(1, int(req.arg('page') or 1)), 20
    rows = [{**product_summary(p), 'price': effective_price(p),
             'shop': {'id': p['shop_id'], 'name': STATE.shops[p['shop_id']]['name'], 'slug': STATE.shops[p['shop_id']]['slug']},
             'express': {'zone_id': z['id'], 'surcharge': float(z.get('surcharge') or 0), 'zone_name': z['name'],
                         'supports_pickup': bool(z.get('supports_pickup')), 'pickup_description': z.get('pickup_description'),
                         'pickup_lat': z.get('pickup_lat'), 'pickup_lng': z.get('pickup_lng')}}
            for p, z in found[(page - 1) * per:page * per]]
    return {'products': rows, 'pagination': {'current_page': page, 'last_page': max(1, -(-len(found) // per)), 'total': len(found)},
            'filters': {'sort_options': [{'value': v, 'label': l} for v, l in SORTS], 'categories': category_tree()}}


def express_cart(req):
    return req.user().setdefault('express_cart', {'lat': None, 'lng': None, 'type': 'delivery', 'instructions': None, 'items': []})


@route('POST', r'/api/v1/express-cart/init')
def express_cart_init(req):
    cart, body = express_cart(req), req.json()
    kind = 'pickup' if body.get('express_type') == 'pickup' else 'delivery'
    if kind != cart['type']:
        cart['items'] = []
    cart.update(lat=float(body['lat']), lng=float(body['lng']), type=kind)
    return {'success': True, 'cart_id': str(req.user()['id']), 'expires_at': None}


@route('POST', r'/api/v1/express-cart/add')
def express_cart_add(req):
    cart, body = express_cart(req), req.json()
    p = next((p for p in live_products() if str(p['id']) == str(body.get('product_id'))), None)
    zone = STATE.zones.get(str(body.get('zone_id')))
    if cart['lat'] is None or p is None or zone is None or zone not in express_zones_at(cart['lat'], cart['lng']) \
            or express_zone_of(p, [zone]) is None:
        return {'success': False, 'error': "Ce produit n'est pas livrable en express à votre position.",
                'cart_count': len(cart['items'])}
    line = next((l for l in cart['items'] if l['product_id'] == p['id'] and l['zone_id'] == zone['id']), None)
    if line:
        line['quantity'] += max(1, int(body.get('quantity') or 1))
    else:
        cart['items'].append({'id': int(STATE.new_id()), 'product_id': p['id'], 'zone_id': zone['id'],
                              'quantity': max(1, int(body.get('quantity') or 1))})
    return {'success': True, 'message': 'Ajouté au panier express.', 'cart_count': len(cart['items'])}


def express_cart_summary_of(cart):
    groups = {}
    for line in cart['items']:
        p, zone = STATE.products.get(line['product_id']), STATE.zones.get(line['zone_id'])
        if p is None or zone is None:
            continue
        shop, price, surcharge = STATE.shops[p['shop_id']], effective_price(p), float(zone.get('surcharge') or 0)
        g = groups.setdefault(shop['id'], {'shop': {'id': shop['id'], 'name': shop['name'], 'slug': shop['slug']},
                                           'items': [], 'subtotal': 0.0, 'surcharges': 0.0})
        g['items'].append({'id': line['id'], 'quantity': line['quantity'], 'price': price, 'current_price': price,
                           'line_total': price * line['quantity'], 'express_surcharge': surcharge,
                           'line_total_with_surcharge': price * line['quantity'] + surcharge,
                           'product': {**{k: p.get(k) for k in ('id', 'slug', 'title', 'stock', 'is_digital', 'primary_image_url')},
                                       'price': price, 'shop': g['shop']},
                           'zone': {'id': zone['id'], 'name': zone['name']}})
        g['subtotal'] += price * line['quantity']
        g['surcharges'] += surcharge
    subtotal, surcharges = sum(g['subtotal'] for g in groups.values()), sum(g['surcharges'] for g in groups.values())
    return {'empty': not groups, 'shop_groups': list(groups.values()), 'subtotal': subtotal, 'total_surcharges': surcharges,
            'grand_total': round(subtotal + surcharges, 2), 'total_items': sum(l['quantity'] for l in cart['items']),
            'delivery_lat': cart['lat'], 'delivery_lng': cart['lng'], 'delivery_instructions': cart['instructions'],
            'validation': {'valid': bool(groups)}, 'express_type': cart['type']}


@route('GET', r'/api/v1/express-cart/summary')
def express_cart_summary(req):
    return express_cart_summary_of(express_cart(req))


def express_cart_line(req):
    cart = express_cart(req)
    line = next((l for l in cart['items'] if str(l['id']) == req.params['id']), None)
    if line is None:
        raise HttpError(404, 'Article introuvable dans le panier express.')
    return cart, line


@route('PUT', r'/api/v1/express-cart/items/(?P<id>\d+)')
def express_cart_item_update(req):
    cart, line = express_cart_line(req)
    quantity = int(req.json().get('quantity') or 0)
    if quantity < 1:
        return {'success': False, 'error': 'La quantité doit être au moins 1.', 'cart_count': len(cart['items'])}
    line['quantity'] = quantity
    return {'success': True, 'message': 'Quantité mise à jour.', 'cart_count': len(cart['items'])}


@route('DELETE', r'/api/v1/express-cart/items/(?P<id>\d+)')
def express_cart_item_remove(req):
    cart, line = express_cart_line(req)
    cart['items'].remove(line)
    return {'success': True, 'message': 'Article retiré.', 'cart_count': len(cart['items'])}


@route('DELETE', r'/api/v1/express-cart')
def express_cart_clear(req):
    express_cart(req)['items'] = []
    return {'success': True, 'message': 'Panier express vidé.', 'cart_count': 0}


@route('PUT', r'/api/v1/express-cart/location')
def express_cart_location(req):
    cart, body = express_cart(req), req.json()
    cart.update(lat=float(body['lat']), lng=float(body['lng']))
    if 'instructions' in body:
        cart['instructions'] = body['instructions']
    return {'success': True, 'message': 'Position mise à jour.', 'cart_count': len(cart['items'])}


@route('GET', r'/api/v1/express-checkout')
def express_checkout_info(req):
    cart = express_cart(req)
    summary = express_cart_summary_of(cart)
    zone = next((STATE.zones.get(l['zone_id']) for l in cart['items']), None) or {}
    return {'cart': {k: summary[k] for k in ('subtotal', 'total_surcharges', 'grand_total', 'total_items', 'delivery_lat',
                                              'delivery_lng', 'delivery_instructions')},
            'validation': summary['validation'], 'currencies': {'XMR': 'Monero', 'BTC': 'Bitcoin', 'LTC': 'Litecoin'},
            'rates': WALLET_RATES_EUR, 'supports_cash': cart['type'] == 'delivery', 'supports_onsite': cart['type'] == 'pickup',
            'express_type': cart['type'], 'pickup_lat': zone.get('pickup_lat'), 'pickup_lng': zone.get('pickup_lng'),
            'pickup_description': zone.get('pickup_description')}


@route('POST', r'/api/v1/express-checkout')
def express_checkout_place(req):
    user, cart, body = req.user(), express_cart(req), req.json()
    summary, method = express_cart_summary_of(cart), str(body.get('payment_method') or '')
    currency = 'EUR' if method in ('cash', 'onsite') else str(body.get('currency') or '').upper()
    if summary['empty']:
        return 422, {'success': False, 'error': 'Votre panier express est vide.'}
    if method not in ('crypto', 'cash', 'onsite') or (method == 'crypto' and currency not in WALLET_CHAINS):
        return 422, {'success': False, 'error': 'Moyen de paiement non pris en charge.'}
    oid, now, total = STATE.new_id(), now_iso(), summary['grand_total']
    items = [{'product_id': i['product']['id'], 'title': i['product']['title'], 'quantity': i['quantity'], 'unit_price': i['price'],
              'price': i['price'], 'shop_id': g['shop']['id']} for g in summary['shop_groups'] for i in g['items']]
    status = 'pending' if method == 'crypto' else 'processing'
    STATE.orders[oid] = {'id': oid, 'shop_id': summary['shop_groups'][0]['shop']['id'], 'order_number': 'EXP-%s' % oid.zfill(6),
                         'buyer': user['username'], 'status': status, 'subtotal': summary['subtotal'], 'shipping_total': 0.0,
                         'discount': 0.0, 'promo_code': None, 'total': total, 'currency': currency,
                         'crypto_amount': round(total / WALLET_RATES_EUR[currency], 8) if method == 'crypto' else None,
                         'payment_address': new_chain_address(currency) if method == 'crypto' else None, 'received': 0.0,
                         'shipping_address': None, 'notes': body.get('notes'), 'commission': round(summary['subtotal'] * 0.05, 8),
                         'commission_rate': 5.0, 'items': items, 'is_express': True, 'express_type': cart['type'],
                         'livreur_id': None, 'assigned_at': None, 'created_at': now, 'paid_at': None, 'payment_method': method,
                         'grand_total': total, 'items_subtotal': summary['subtotal'], 'delivery_fee': summary['total_surcharges'],
                         'delivery_lat': cart['lat'], 'delivery_lng': cart['lng'],
                         'delivery_instructions': body.get('delivery_instructions') or cart['instructions'],
                         'history': [{'status': status, 'reason': None, 'changed_by': None, 'created_at': now}]}
    cart['items'] = []
    return 201, {'success': True, 'payment_method': method, 'order': checkout_order_dto(STATE.orders[oid]),
                 'express_type': cart['type']}


@route('GET', r'/api/v1/orders/(?P<id>[^/]+)/express-status')
def express_order_status(req):
    order = buyer_order(req)
    d = next((d for d in table('deliveries').values() if d['order_id'] == order['id']), None)
    livreur = STATE.livreurs.get(d['livreur_id']) if d else None
    return {'order_status': order['status'],
            'assignment': {'status': d['status'], 'livreur_name': livreur['name'] if livreur else None} if d else None}


@route('POST', r'/api/v1/orders/(?P<id>[^/]+)/confirm-express-delivery')
def express_order_confirm(req):
    """The buyer confirms receipt once the courier is at the door (cash: once the courier has it), as the courier's completion."""
    order = buyer_order(req)
    d = next((d for d in table('deliveries').values() if d['order_id'] == order['id']), None)
    if d is None or d['status'] not in ('arrived', 'cash_received') or \
            (order.get('payment_method') == 'cash' and d['status'] != 'cash_received'):
        return 422, {'success': False, 'error': "La livraison ne peut pas encore être confirmée."}
    d.update(status='completed', completed_at=now_iso())
    order['status'] = 'delivered'
    return {'success': True, 'message': 'Livraison confirmée.'}


# --- media ---
# MediaApi: a multipart upload (an image/video/audio file, or a voice note) is kept as sent (for e2e media, the
# ciphertext with its encryption metadata JSON); the uploader and the members of a thread whose message names it
# download it and its thumbnail. A message's "media" is the record of its media_id.

def media_record(fields, files, username, kind):
    part = files.get('file')
    if part is None or not part[2]:
        raise invalid({'file': ['Le fichier est requis.']})
    meta = json_field(fields, 'encryption_metadata', None)
    mid = STATE.new_id()
    num = lambda k: int(fields[k]) if (fields.get(k) or '').isdigit() else None
    table('media')[mid] = {
        'id': mid, 'type': kind, 'mime_type': part[1], 'duration_seconds': num('duration_seconds'),
        'width': num('width'), 'height': num('height'), 'encryption_mode': fields.get('encryption_mode') or 'server',
        'encryption_metadata': meta, 'owner': username, 'data': part[2],
        'thumbnail': files['thumbnail_file'][2] if 'thumbnail_file' in files else None,
    }
    return 201, {'media': media_public(mid)}


def media_public(mid):
    record = table('media').get(mid) if mid else None
    return {k: v for k, v in record.items() if k not in ('owner', 'data', 'thumbnail')} if record else None


@route('POST', r'/api/v1/media/upload')
def media_upload(req):
    fields, files = multipart(req)
    if fields.get('type') not in ('image', 'video', 'audio', 'voice', 'file'):
        raise invalid({'type': ['Type de média inconnu.']})
    return media_record(fields, files, req.user()['username'], fields['type'])


@route('POST', r'/api/v1/media/voice')
def media_voice_upload(req):
    fields, files = multipart(req)
    return media_record(fields, files, req.user()['username'], 'audio')


def media_readable(req):
    username = req.user()['username']
    record = table('media').get(req.params['id'])
    if record is None or not (record['owner'] == username or any(
            m.get('media_id') == record['id'] and username in STATE.threads.get(m['thread_id'], {}).get('members', {})
            for m in STATE.messages.values())):
        raise HttpError(404, 'Média introuvable.')
    return record


@route('GET', r'/api/v1/media/(?P<id>\d+)')
def media_download(req):
    return media_readable(req)['data']


@route('GET', r'/api/v1/media/(?P<id>\d+)/thumbnail')
def media_thumbnail(req):
    thumbnail = media_readable(req)['thumbnail']
    if thumbnail is None:
        raise HttpError(404, 'Pas de miniature.')
    return thumbnail


def media_of_thread(thread):
    """The thread's live messages that carry a media record, newest first, as gallery items."""
    items = [m for m in thread_messages(thread) if not m['is_deleted'] and media_public(m.get('media_id'))]
    return [{'message_id': m['id'], 'sender_username': m['sender'], 'media': media_public(m['media_id']),
             'created_at': m['created_at']} for m in reversed(items)]


def media_gallery_kind(item):
    kind = item['media']['type']
    return 'audio' if kind == 'voice' else kind if kind in ('image', 'video', 'audio') else 'document'


@route('GET', r'/api/v2/threads/(?P<id>\d+)/media')
def media_gallery(req):
    thread, _ = my_thread(req)
    kind, page, per = req.arg('type'), max(1, int(req.arg('page', '1'))), 30
    items = [i for i in media_of_thread(thread) if kind is None or media_gallery_kind(i) == kind]
    last = max(1, (len(items) + per - 1) // per)
    return {'media': items[(page - 1) * per:page * per],
            'pagination': {'current_page': page, 'last_page': last, 'total': len(items)}}


@route('GET', r'/api/v2/threads/(?P<id>\d+)/media/counts')
def media_gallery_counts(req):
    thread, _ = my_thread(req)
    kinds = [media_gallery_kind(i) for i in media_of_thread(thread)]
    return {'total': len(kinds), **{k: kinds.count(k) for k in ('image', 'video', 'audio', 'document')}}

# --- thr-top ---
# Typing in a thread: POST /api/v2/threads/<id>/typing marks the user as typing there for five
# seconds (unless their privacy settings turn typing indicators off); the thread's poll names the
# other members typing ('typing_users') and returns at once when one has started since `since`.
def thread_typing_users(thread, username, since=None):
    now = time.time()
    return [{'user_id': STATE.users[n]['id'], 'username': n} for n, (at, stamped) in thread.get('typing', {}).items()
            if n != username and n in STATE.users and now - at < 5 and (since is None or stamped > since)]


@route('POST', r'/api/v2/threads/(?P<id>\d+)/typing')
def thread_typing(req):
    thread, username = my_thread(req)
    if privacy_of(STATE.users[username])['send_typing_indicators']:
        thread.setdefault('typing', {})[username] = (time.time(), stamp())
        messages_changed().notify_all()
    return {'success': True}


# --- vendor-acct ---
# The accounting's filters and details (VendorAccountingApi): an order's type is pickup, express or standard, its payment
# method crypto unless it names another; the period's sales by day, ISO week or month (?group_by=), by payment method and
# by order type, its best-selling products and the share of its buyers who bought more than once.

def vendor_acct_order_type(o):
    return 'pickup' if o.get('express_type') == 'pickup' else 'express' if o.get('is_express') else 'standard'


def vendor_acct_matches(req, o):
    method, kind = req.arg('payment_method') or 'all', req.arg('order_type') or 'all'
    return method in ('all', o.get('payment_method') or 'crypto') and kind in ('all', vendor_acct_order_type(o))


def vendor_acct_details(req, sold):
    group_by = req.arg('group_by') or 'daily'

    def bucket(o):
        if group_by == 'monthly':
            return o['created_at'][:7]
        if group_by == 'weekly':
            return time.strftime('%G-W%V', time.strptime(o['created_at'][:10], '%Y-%m-%d'))
        return o['created_at'][:10]
    series, products = {}, {}
    for o in sold:
        commission = o.get('commission') or 0.0
        point = series.setdefault(bucket(o), {'date': bucket(o), 'revenue': 0.0, 'vendor_revenue': 0.0, 'commission': 0.0,
                                              'order_count': 0, 'items_sold': 0})
        point.update(revenue=point['revenue'] + o['total'], commission=point['commission'] + commission,
                     vendor_revenue=point['vendor_revenue'] + o['total'] - commission, order_count=point['order_count'] + 1,
                     items_sold=point['items_sold'] + sum(i['quantity'] for i in o['items']))
        for i in o['items']:
            line = i['quantity'] * float(i.get('unit_price') or i.get('price') or 0)
            p = products.setdefault(i.get('product_id') or i['title'], {'id': i.get('product_id'), 'title': i['title'],
                                                                         'quantity_sold': 0, 'revenue': 0.0, 'vendor_revenue': 0.0,
                                                                         'order_count': 0})
            p.update(quantity_sold=p['quantity_sold'] + i['quantity'], revenue=p['revenue'] + line, order_count=p['order_count'] + 1,
                     vendor_revenue=p['vendor_revenue'] + line * (1 - (o.get('commission_rate') or 0) / 100))

    def breakdown(key, name):
        groups = {}
        for o in sold:
            g = groups.setdefault(key(o), {name: key(o), 'count': 0, 'amount': 0.0})
            g.update(count=g['count'] + 1, amount=g['amount'] + o['total'])
        return sorted(groups.values(), key=lambda g: g['amount'], reverse=True)
    buyers = [o.get('buyer') for o in sold]
    return {'time_series': sorted(series.values(), key=lambda p: p['date']),
            'top_products': sorted(products.values(), key=lambda p: p['revenue'], reverse=True)[:10],
            'payment_method_breakdown': breakdown(lambda o: o.get('payment_method') or 'crypto', 'method'),
            'order_type_breakdown': breakdown(vendor_acct_order_type, 'type'),
            'operational_metrics': {'repeat_customer_rate':
                                    round(100 * sum(buyers.count(b) > 1 for b in set(buyers)) / len(set(buyers)), 2) if buyers else 0.0}}


# The shop's express orders still waiting for a courier (LivreurApi.getVendorExpressOrders) and their assignment to
# one of its active couriers, which opens the courier's delivery.

@route('GET', r'/api/v1/vendor/express-orders')
def vendor_acct_express_orders(req):
    waiting = [o for o in of_shop(STATE.orders, vendor_shop(req)) if o.get('is_express') and not o.get('livreur_id')
               and o['status'] in TO_PROCESS]
    return {'orders': [{'id': o['id'], 'order_number': o['order_number'], 'payment_method': o.get('payment_method') or 'crypto',
                        'total': o.get('grand_total') or o['total'], 'item_count': sum(i['quantity'] for i in o['items']),
                        'delivery_lat': o.get('delivery_lat'), 'delivery_lng': o.get('delivery_lng'),
                        'delivery_instructions': o.get('delivery_instructions'), 'status': o['status'], 'created_at': o['created_at']}
                       for o in sorted(waiting, key=lambda o: int(o['id']), reverse=True)]}


@route('POST', r'/api/v1/vendor/express-orders/(?P<id>\d+)/assign')
def vendor_acct_express_assign(req):
    shop, order = vendor_shop(req), STATE.orders.get(req.params['id'])
    livreur = STATE.livreurs.get(str(req.json().get('livreur_id')))
    if shop is None or order is None or order['shop_id'] != shop['id'] or not order.get('is_express'):
        raise HttpError(404, 'Commande introuvable.')
    if livreur is None or livreur['shop_id'] != shop['id'] or not livreur['is_active']:
        return 422, {'success': False, 'message': '', 'error': 'Livreur introuvable ou inactif.'}
    order.update(livreur_id=livreur['id'], assigned_at=now_iso())
    did = STATE.new_id()
    table('deliveries')[did] = {'id': did, 'order_id': order['id'], 'livreur_id': livreur['id'], 'status': 'assigned',
                                'cash_amount': None, 'assigned_at': now_iso(), 'picked_up_at': None, 'arrived_at': None,
                                'cash_received_at': None, 'completed_at': None, 'proof_photo': None}
    return {'success': True, 'message': 'Livreur assigné.'}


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

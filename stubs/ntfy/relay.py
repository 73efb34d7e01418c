#!/usr/bin/env python3
"""Stand-in for the ntfy push relay that NtfyClient streams from (https, clearnet, no Tor).

One HTTP port on loopback, two uses:
- the app reaches it as its HTTPS proxy (the JVM settings https.proxyHost/https.proxyPort): a
  CONNECT to the relay's host is answered here, and TLS is spoken with a self-signed certificate
  made at start (openssl) for that host; the test trusts it through a trust store it makes;
- GET /<topic>/sse streams the topic's messages published after the subscription, as
  server-sent events in ntfy's envelope {"id", "time", "event": "message", "topic", "message"};
- POST /<topic> (plain http, from the marketplace stand-in) publishes the body to the topic;
- POST /__down {"on": true} takes the relay down: every stream is then refused with a 503.

    python3 stubs/ntfy/relay.py [--port 0]
Prints one line once it listens: "ntfy relay stand-in on 127.0.0.1:PORT cert=PATH".
"""
import argparse, json, os, secrets, ssl, subprocess, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = 'ntfy.push-relay.example'
TOPICS = {}  # topic -> list of envelopes
CHANGED = threading.Condition()
TLS = None
DOWN = False


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def do_CONNECT(self):
        self.send_response(200, 'Connection established')
        self.end_headers()
        self.close_connection = True
        try:
            Handler(TLS.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
        except (OSError, ssl.SSLError):
            pass

    def do_POST(self):
        global DOWN
        topic = self.path.strip('/')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        if topic == '__down':
            DOWN = bool(json.loads(body).get('on'))
        envelope = {'id': secrets.token_hex(6), 'time': int(time.time()), 'event': 'message',
                    'topic': topic, 'message': body}
        with CHANGED:
            TOPICS.setdefault(topic, []).append(envelope)
            CHANGED.notify_all()
        data = json.dumps(envelope).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        parts = self.path.strip('/').split('/')
        if len(parts) != 2 or parts[1] != 'sse' or DOWN:
            self.send_error(503 if DOWN else 404)
            return
        topic = parts[0]
        self.close_connection = True
        self.send_response(200)
        self.send_header('Content-Type', 'text/event-stream')
        self.send_header('Cache-Control', 'no-cache')
        self.end_headers()
        with CHANGED:
            seen = len(TOPICS.setdefault(topic, []))
        self.send_event({'id': secrets.token_hex(6), 'time': int(time.time()), 'event': 'open', 'topic': topic})
        try:
            while True:
                with CHANGED:
                    CHANGED.wait_for(lambda: len(TOPICS[topic]) > seen, timeout=25)
                    fresh = TOPICS[topic][seen:]
                    seen += len(fresh)
                for envelope in fresh or [{'id': secrets.token_hex(6), 'time': int(time.time()),
                                           'event': 'keepalive', 'topic': topic}]:
                    self.send_event(envelope)
        except OSError:
            pass

    def send_event(self, envelope):
        self.wfile.write(('event: %s\ndata: %s\n\n' % (envelope['event'], json.dumps(envelope))).encode())
        self.wfile.flush()


def main():
    global TLS
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    args = parser.parse_args()
    folder = tempfile.mkdtemp(prefix='ntfy-standin-')
    cert, key = os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem')
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:P-256',
                    '-nodes', '-days', '2', '-subj', '/CN=' + HOST, '-addext', 'subjectAltName=DNS:' + HOST,
                    '-keyout', key, '-out', cert], check=True, capture_output=True)
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('ntfy relay stand-in on 127.0.0.1:%d cert=%s' % (server.server_address[1], cert), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

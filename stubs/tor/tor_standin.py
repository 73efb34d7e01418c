#!/usr/bin/env python3
"""Stand-in for the Tor binary that TorManager runs as `<nativeLibraryDir>/libtor.so -f <torrc>`.

Installed as libtor.so (with exec bits) in the app's native library directory. It reads the torrc
given by -f, serves SOCKS5 (no authentication, CONNECT by domain name or IPv4) on each SocksPort,
and connects every stream to the marketplace stand-in, whatever host and port the client asked
for, then relays bytes both ways. It prints Tor-like "Bootstrapped N%" log lines on stdout.

Settings (environment):
  M404_MARKET_ADDR       host:port of the marketplace stand-in (default 127.0.0.1:8404)
  M404_TOR_STEP_DELAY    seconds between two bootstrap lines (default 0.1)
It exits on SIGTERM/SIGINT, and when its stdin is a pipe that closes (its parent died).
"""
import os
import socket
import stat
import sys
import threading
import time

PHASES = [
    (0, "starting", "Starting"),
    (5, "conn", "Connecting to a relay"),
    (10, "conn_done", "Connected to a relay"),
    (14, "handshake", "Handshaking with a relay"),
    (15, "handshake_done", "Handshake with a relay done"),
    (75, "enough_dirinfo", "Loaded enough directory info to build circuits"),
    (90, "ap_handshake_done", "Handshake finished with a relay to build circuits"),
    (95, "circuit_create", "Establishing a Tor circuit"),
    (100, "done", "Done"),
]


def log(level, msg):
    t = time.time()
    stamp = time.strftime("%b %d %H:%M:%S", time.localtime(t)) + ".%03d" % int(t % 1 * 1000)
    print("%s [%s] %s" % (stamp, level, msg), flush=True)


def read_torrc(path):
    socks, options = [], {}
    with open(path) as f:
        for raw in f:
            line = raw.split("#", 1)[0].strip()
            if not line:
                continue
            key, _, value = line.partition(" ")
            value = value.strip()
            if key.lower() == "socksport":
                socks.append(value.split()[0] if value else "9050")
            else:
                options[key.lower()] = value
    if not socks:
        socks = ["9050"]
    listeners = []
    for s in socks:
        host, _, port = s.rpartition(":")
        if port != "0":
            listeners.append((host or "127.0.0.1", int(port)))
    return listeners, options


def market_addr():
    host, _, port = os.environ.get("M404_MARKET_ADDR", "127.0.0.1:8404").rpartition(":")
    return host or "127.0.0.1", int(port)


def recv_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise ConnectionError("client closed")
        data += chunk
    return data


def pump(src, dst):
    try:
        while True:
            data = src.recv(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    try:
        dst.shutdown(socket.SHUT_WR)
    except OSError:
        pass


def handle(client):
    upstream = None
    try:
        ver, nmethods = recv_exact(client, 2)
        methods = recv_exact(client, nmethods)
        if ver != 5 or 0 not in methods:
            client.sendall(b"\x05\xff")
            return
        client.sendall(b"\x05\x00")
        ver, cmd, _, atyp = recv_exact(client, 4)
        if atyp == 1:
            recv_exact(client, 4)
        elif atyp == 3:
            recv_exact(client, recv_exact(client, 1)[0])
        elif atyp == 4:
            recv_exact(client, 16)
        else:
            client.sendall(b"\x05\x08\x00\x01" + bytes(6))
            return
        recv_exact(client, 2)  # the asked-for port: every stream goes to the marketplace
        if ver != 5 or cmd != 1:
            client.sendall(b"\x05\x07\x00\x01" + bytes(6))
            return
        try:
            upstream = socket.create_connection(market_addr(), timeout=10)
            upstream.settimeout(None)
        except ConnectionRefusedError:
            client.sendall(b"\x05\x05\x00\x01" + bytes(6))
            return
        except OSError:
            client.sendall(b"\x05\x04\x00\x01" + bytes(6))
            return
        client.sendall(b"\x05\x00\x00\x01" + bytes(6))
        t = threading.Thread(target=pump, args=(upstream, client), daemon=True)
        t.start()
        pump(client, upstream)
        t.join()
    except (OSError, ValueError):
        pass
    finally:
        for s in (client, upstream):
            if s is not None:
                s.close()


def serve(server):
    while True:
        client, _ = server.accept()
        threading.Thread(target=handle, args=(client,), daemon=True).start()


def watch_stdin():
    try:
        while os.read(0, 4096):
            pass
    except OSError:
        pass
    os._exit(0)


def main(argv):
    torrc = argv[argv.index("-f") + 1] if "-f" in argv else "torrc"
    listeners, options = read_torrc(torrc)
    delay = float(os.environ.get("M404_TOR_STEP_DELAY", "0.1"))
    log("notice", "Tor stand-in (m404) starting, read configuration file \"%s\"." % torrc)
    for key in ("datadirectory", "cachedirectory"):
        if key in options:
            os.makedirs(options[key], exist_ok=True)
    servers = []
    for host, port in listeners:
        log("notice", "Opening Socks listener on %s:%d" % (host, port))
        server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        try:
            server.bind((host, port))
        except OSError as e:
            log("warn", "Could not bind to %s:%d: %s. Is Tor already running?" % (host, port, e.strerror))
            log("err", "Failed to bind one of the listener ports.")
            return 1
        server.listen(64)
        servers.append(server)
        log("notice", "Opened Socks listener connection (ready) on %s:%d" % (host, port))
    if stat.S_ISFIFO(os.fstat(0).st_mode):
        threading.Thread(target=watch_stdin, daemon=True).start()
    for server in servers:
        threading.Thread(target=serve, args=(server,), daemon=True).start()
    for percent, tag, summary in PHASES:
        log("notice", "Bootstrapped %d%% (%s): %s" % (percent, tag, summary))
        if percent < 100:
            time.sleep(delay)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))

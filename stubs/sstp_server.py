#!/usr/bin/env python3
"""Server stand-in for the SSTP VPN server. NO TLS, NO SSTP, NO PPP: it speaks the
plain-text line protocol of the engine stand-in (stubs/sstpclient.c) on a loopback TCP port.

Usage:
  python3 stubs/sstp_server.py --user USER --password PASS [--port 0] [--bind 127.0.0.1]
         [--addr 10.8.0.2/24] [--peer 10.8.0.1] [--addr6 fd00::2/64] [--peer6 fd00::1]
         [--dns 10.8.0.1]... [--route "10.9.0.0/16 10.8.0.1 0"]... [--domain vpn.example]
         [--search corp.example]... [--port-file FILE]

Protocol (one line each, "\\n"-terminated):
  client: HELLO <user> <password>          (the password is the rest of the line)
  server: DENY <reason>                     when user/password are not the ones given here, then closes
     or:  ADDR <ip> <prefix>, PEER <ip>, [ADDR6 <ip> <prefix>, PEER6 <ip>], DNS <ip>...,
          ROUTE <ip> <prefix> <gw> <metric>..., [DOMAIN <d>], SEARCH <d>..., then UP
  client: ECHO <anything>   ->   server: the same line back (keepalive)
With --port 0 a free port is chosen; the line "listening on HOST:PORT" is printed (and the port written to
--port-file). Each connection is served on its own thread; the server runs until killed.
"""
import argparse, socket, sys, threading


def tunnel_lines(a):
    out = []
    ip, _, pfx = a.addr.partition("/")
    out.append(f"ADDR {ip} {pfx or 32}")
    if a.peer:
        out.append(f"PEER {a.peer}")
    if a.addr6:
        ip6, _, p6 = a.addr6.partition("/")
        out.append(f"ADDR6 {ip6} {p6 or 64}")
        if a.peer6:
            out.append(f"PEER6 {a.peer6}")
    out += [f"DNS {d}" for d in a.dns]
    for r in a.route:
        parts = r.split()
        net, _, pfx = parts[0].partition("/")
        gw = parts[1] if len(parts) > 1 else "0.0.0.0"
        metric = parts[2] if len(parts) > 2 else "0"
        out.append(f"ROUTE {net} {pfx or 32} {gw} {metric}")
    if a.domain:
        out.append(f"DOMAIN {a.domain}")
    out += [f"SEARCH {s}" for s in a.search]
    return out + ["UP"]


def serve(conn, peer, a):
    log = lambda m: print(f"[{peer[0]}:{peer[1]}] {m}", flush=True)
    try:
        f = conn.makefile("rwb", buffering=0)
        line = f.readline().decode("utf-8", "replace").rstrip("\r\n")
        parts = line.split(" ", 2)
        if len(parts) < 2 or parts[0] != "HELLO":
            f.write(b"DENY expected HELLO <user> <password>\n")
            log("DENY (bad greeting)")
            return
        user, pw = parts[1], parts[2] if len(parts) > 2 else ""
        if user != a.user or pw != a.password:
            f.write(b"DENY authentication failed\n")
            log(f"DENY user {user!r}")
            return
        f.write(("\n".join(tunnel_lines(a)) + "\n").encode())
        log(f"UP for {user!r}")
        for raw in iter(f.readline, b""):
            if raw.startswith(b"ECHO"):
                f.write(raw if raw.endswith(b"\n") else raw + b"\n")
        log("closed by client")
    except OSError as e:
        log(f"error: {e}")
    finally:
        conn.close()


def main():
    p = argparse.ArgumentParser(description="SSTP server stand-in (plain-text line protocol, no TLS/SSTP/PPP)")
    p.add_argument("--bind", default="127.0.0.1")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--user", required=True)
    p.add_argument("--password", required=True)
    p.add_argument("--addr", default="10.8.0.2/24")
    p.add_argument("--peer", default="10.8.0.1")
    p.add_argument("--addr6")
    p.add_argument("--peer6")
    p.add_argument("--dns", action="append", default=[])
    p.add_argument("--route", action="append", default=[])
    p.add_argument("--domain")
    p.add_argument("--search", action="append", default=[])
    p.add_argument("--port-file")
    a = p.parse_args()
    fam = socket.AF_INET6 if ":" in a.bind else socket.AF_INET
    s = socket.socket(fam, socket.SOCK_STREAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((a.bind, a.port))
    s.listen(8)
    port = s.getsockname()[1]
    if a.port_file:
        with open(a.port_file, "w") as pf:
            pf.write(f"{port}\n")
    print(f"listening on {a.bind}:{port}", flush=True)
    try:
        while True:
            c, peer = s.accept()
            threading.Thread(target=serve, args=(c, peer, a), daemon=True).start()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())

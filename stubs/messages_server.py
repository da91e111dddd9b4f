#!/usr/bin/env python3
"""A stand-in for the messages (IM) server, which can't be had here.

ExService.callWSIM sends the SOAP 1.1 call "read" (swid = the device id) and gets the device's
unread messages as {"messages": [{"uuid", "name", "type", "message"}, ...]}; ExService.confMessage
sends "conf" (swid, mesid) for each message it stored, which marks it read, answered by {}.
The messages come from a data file (stubs/messages.json by default): a list per device id, and
the list "*" for any other device. Read marks are kept in memory, per device.

Start:  python3 stubs/messages_server.py [port] [datafile]     (127.0.0.1, port 8083 by default)
URL:    http://127.0.0.1:8083/im/ws/mtim                       HTTP Basic auth mtim/mtim, else 401
"""
import base64, json, os, sys, threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

PATH, LOGIN = "/im/ws/mtim", "mtim:mtim"
ENV = '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>%s</soap:Body></soap:Envelope>'
MESSAGES, READ, LOCK = {}, set(), threading.Lock()


def messages(swid):
    return MESSAGES.get(swid, MESSAGES.get("*", []))


def operation(name, p):
    """The JSON answer to one operation, or None for an unknown operation or message."""
    swid = p.get("swid", "")
    if name == "read":
        return {"messages": [m for m in messages(swid) if (swid, m["uuid"]) not in READ]}
    if name == "conf" and any(m["uuid"] == p.get("mesid") for m in messages(swid)):
        READ.add((swid, p["mesid"]))
        return {}
    return None


def soap(body):
    op = next(e for e in ET.fromstring(body) if e.tag.endswith("}Body") or e.tag == "Body")[0]
    ns, _, name = op.tag[1:].partition("}") if op.tag.startswith("{") else ("", "", op.tag)
    with LOCK:
        res = operation(name, {c.tag.rsplit("}", 1)[-1]: c.text or "" for c in op})
    if res is None:
        return 500, ENV % ("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown operation or message: "
                           "%s</faultstring></soap:Fault>" % escape(name))
    return 200, ENV % ('<m:%sResponse xmlns:m="%s"><m:return>%s</m:return></m:%sResponse>'
                       % (name, escape(ns, {'"': "&quot;"}), escape(json.dumps(res, ensure_ascii=False)), name))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        auth = self.headers.get("Authorization", "")
        if self.path.split("?")[0].rstrip("/") != PATH:
            code, text = 404, "unknown path " + self.path
        elif auth != "Basic " + base64.b64encode(LOGIN.encode()).decode():
            code, text = 401, "authorization required"
        else:
            try:
                code, text = soap(body)
            except (ET.ParseError, StopIteration, IndexError) as e:
                code, text = 400, "bad request: %r" % e
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/xml; charset=utf-8" if code in (200, 500) else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="im"')
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8083
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "messages.json")
    with open(path, encoding="utf-8") as f:
        MESSAGES.update(json.load(f))
    print("messages server on http://127.0.0.1:%d%s" % (port, PATH), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

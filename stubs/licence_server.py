#!/usr/bin/env python3
"""A stand-in for the licence server, which can't be had here. It always refuses.

LicControl.CheckLicense posts the device's JSON ({"id", "mac", "imei", "androidid", ...}) to
R.string.license_url, and LicControl.callWS sends the SOAP 1.1 call getLicenceV7 there. Both get
the licence server's JSON answer; this one holds no licence for any device, so its answer carries
no key (key1/key2/key3) and the state "1", which LicControl reads as "no licence days left".

Start:  python3 stubs/licence_server.py [port]        (127.0.0.1, port 8082 by default)
URL:    http://127.0.0.1:8082/license/hs/mtlic        HTTP Basic auth mtlic/mtlic, else 401
"""
import base64, json, sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

PATH, LOGIN = "/license/hs/mtlic", "mtlic:mtlic"
ENV = '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>%s</soap:Body></soap:Envelope>'


def answer(device):
    """The licence server's answer for a device: none is licensed, so it is refused."""
    print("licence refused for %s" % json.dumps(device, ensure_ascii=False), flush=True)
    return {"lic": {"state": "1"}}


def soap(body):
    op = next(e for e in ET.fromstring(body) if e.tag.endswith("}Body") or e.tag == "Body")[0]
    ns, _, name = op.tag[1:].partition("}") if op.tag.startswith("{") else ("", "", op.tag)
    if name != "getLicenceV7":
        return 500, ENV % ("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown operation %s"
                           "</faultstring></soap:Fault>" % escape(name))
    res = json.dumps(answer({c.tag.rsplit("}", 1)[-1]: c.text or "" for c in op}))
    return 200, ENV % ('<m:%sResponse xmlns:m="%s"><m:return>%s</m:return></m:%sResponse>'
                       % (name, escape(ns, {'"': "&quot;"}), escape(res), name))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        auth = self.headers.get("Authorization", "")
        ctype = "application/json"
        if self.path.split("?")[0].rstrip("/") != PATH:
            code, text = 404, "unknown path " + self.path
        elif auth != "Basic " + base64.b64encode(LOGIN.encode()).decode():
            code, text = 401, "authorization required"
        else:
            try:
                if body.lstrip().startswith(b"<"):
                    ctype = "text/xml; charset=utf-8"
                    code, text = soap(body)
                else:
                    code, text = 200, json.dumps(answer(json.loads(body or b"{}")))
            except (ValueError, ET.ParseError, StopIteration, IndexError) as e:
                code, text = 400, "bad request: %r" % e
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype if code in (200, 500) else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="licence"')
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8082
    print("licence server on http://127.0.0.1:%d%s" % (port, PATH), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

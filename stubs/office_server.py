#!/usr/bin/env python3
"""A small working stand-in for the office server, which can't be had here.

The app exchanges with the office over SOAP 1.1 and over plain JSON posts; this server holds the
office's reference data (stubs/office_data.json) in memory, answers every operation the app calls
from it, and keeps what the app sends (orders, delivery results, cash documents, registrations).

Start:  python3 stubs/office_server.py [port] [datafile]      (127.0.0.1, port 8081 by default)
App settings: inetserver0 127.0.0.1, inetport 8081, inetdata any name without "ws" (e.g. "mt"),
inetuser/inetpasswd a login of the data file (agent/agent, forwarder/forwarder, supervisor/supervisor).
Paths (any first segment):  /<inetdata>/ws/mt                SOAP, operation = body element name
                            /<inetdata>/hs/mt/getdata         JSON: exchange, "reports", "payment"
                            /<inetdata>/hs/mt/senddata        JSON: confirm, needupdate, orders, sales, replace
                            /<inetdata>/hs/mt/registration    agent registration, replies OK
All but /registration (which the app posts without credentials) need HTTP Basic auth, else 401.
"""
import base64, html, json, os, random, sys, threading, zlib
import xml.etree.ElementTree as ET
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

ZERO = "00000000-0000-0000-0000-000000000000"
DATEF = "%Y-%m-%dT%H:%M:%S"  # dates sent to the app (DateBuilder.stringToLong)
DATES = "data datein dateout datedelivery din dout ddate datecol datedel dset date osdocdate deltime".split()
PAGE = 2  # cash documents per cashgetdoc page
DEFAULTS = {
    "nomenclature": {"parentuuid": "", "unit": "шт", "article": "", "barcode": "", "isgroup": 0, "useseries": 0},
    "clients": {"parentuuid": "", "isgroup": 0, "deleted": 0, "position": "", "comment": "", "category": "", "noncash": 0, "routes": {}},
    "saledocs": {"order": "", "cons": "0", "masterid": ZERO, "statusV2": 1001, "backtype": "", "payfrm": "",
                 "partbackenable": 1, "place": "", "kaspi": 0},
    "orders": {"cons": "0", "inv": "0", "promocode": "", "masterid": ZERO, "comment": "", "place": "", "dsc": 0},
}
FIELDS = {  # the fields parseLineWS reads, per section
    "territory": "uuid code name storecode usercode svcode gprice", "stores": "uuid code name user seriable",
    "users": "uuid code name region mode", "pricelists": "uuid code name", "series": "ser name defective",
    "nomenclature": "uuid code name unit article barcode parentuuid crc32 isgroup useseries",
    "clients": "uuid code name address parentuuid regnom isgroup deleted position comment category noncash",
    "specprice": "tcode pcode rcode base", "promo": "uuid tcode code name din dout goods", "kassy": "code name",
    "sales": "docid number data order rid pid tid sid firstsid sum cons masterid statusV2 backtype payfrm partbackenable place",
    "storedocs": "docid number data ssender sreceiver status qty goods",
    "orders": "data datein dateout rid tid docid pid sid number datedelivery sum cons inv promocode masterid status "
              "dscsum basesum comment place dsc goods",
    "cash": "docid number date rid tid kid sum status osdocid osdocnom osdocdate",
}
D, DEV, REV, LOCK = {}, {}, [0], threading.Lock()


def today():
    return datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)


def ds(d):
    return d.strftime(DATEF)


def pdate(s):
    for f in (DATEF, "%Y%m%d%H%M", "%Y%m%d%H%M%S", "%Y%m%d"):
        try:
            return datetime.strptime(str(s).strip(), f)
        except ValueError:
            pass
    return None


def nd(s):  # a date as the app sent it, in the server's form
    return ds(pdate(s) or datetime.now())


def crc(x):
    return zlib.crc32(json.dumps(x, sort_keys=True).encode()) & 0x7fffffff


def load(path):
    with open(path, encoding="utf-8") as f:
        d = json.load(f)
    for name, rows in d.items():
        for r in rows if isinstance(rows, list) else []:
            for k, v in DEFAULTS.get(name, {}).items():
                r.setdefault(k, v)
            for k in DATES:
                if isinstance(r.get(k), int):
                    r[k] = ds(today() + timedelta(days=r[k]))
    for g in d["nomenclature"]:
        g["crc32"] = str(crc(g))
    for s in d["storedocs"]:
        s["qty"] = sum(g["qty"] for g in s["goods"])
        for i, g in enumerate(s["goods"]):
            g["number"] = i + 1
    for s in d["saledocs"]:
        s.setdefault("firstsid", s["sid"])
    return d


def by(coll, key, val):
    return next((r for r in D[coll] if r.get(key) == val), None)


def pick(rows, sec):
    return [{k: r[k] for k in FIELDS[sec].split() if k in r} for r in rows]


def touch(r, src=None):  # marks a record changed; getdata passes it on to every user but src (who has it)
    REV[0] += 1
    r["_rev"], r["_src"] = REV[0], src


def own_stores(u):
    return {s["uuid"] for s in D["stores"] if s["user"] == u["uuid"]}


def terrs(u, docs=False):  # the user's territories (docs: and those of the sale documents in the user's stores)
    ts = {d["tid"] for d in D["saledocs"] if d["sid"] in own_stores(u)} if docs else set()
    return [t for t in D["territory"] if t["usercode"] == u["uuid"] or t["uuid"] in ts]


def tids(u):
    return {t["uuid"] for t in terrs(u)}


def user_stores(u):
    return own_stores(u) | {t["storecode"] for t in terrs(u)}


def info(u):
    return {"agentCode": u["uuid"], "agentName": u["name"], "api": 1}


def stocks(stores, mode="full"):
    """Stock of the stores less what accepted orders (status 1) reserve."""
    left = {(s["str"], s["nom"], s["ser"]): float(s["qty"]) for s in D["stocks"] if s["str"] in stores}
    for o in D["orders"]:
        for g in o["goods"] if o["status"] == 1 else []:
            if (o["sid"], g["nom"], g["ser"]) in left:
                left[(o["sid"], g["nom"], g["ser"])] -= g["qty"]
    now = ds(datetime.now())
    return {"stockmode": mode, "dateofstock": now,
            "stock": [{"str": k[0], "nom": k[1], "ser": k[2], "qty": max(q, 0.0), "date": now} for k, q in left.items()]}


def prices(pls=None):
    goods = [g for g in D["nomenclature"] if not g["isgroup"]]
    return [{"pcode": p["uuid"], "gcode": g["uuid"], "price": float(p["prices"].get(g["code"], 0)), "id": p["code"] + "/" + g["code"]}
            for p in D["pricelists"] if pls is None or p["uuid"] in pls
            for g in goods if p["uuid"] == ZERO or g["code"] in p["prices"]]


def routes(ts):
    return [dict({"clcode": c["uuid"], "tpcode": t}, **{"d%d" % (i + 1): v for i, v in enumerate(days)})
            for c in D["clients"] for t, days in c["routes"].items() if t in ts]


def dbts(ts):
    return {"territoryes": [{"tcode": t} for t in sorted(ts)], "data": [r for r in D["debts"] if r["tcode"] in ts]}


def spcons(ts):
    rows = [r for r in D["spcons"] if r["tcode"] in ts]
    return {"crc32": crc(rows), "data": rows}


def fastreports(u):
    """Month plan of each territory against the month's accepted and processed orders."""
    m = today().replace(day=1)
    n = (m + timedelta(days=32)).replace(day=1)
    out = []
    for t in terrs(u):
        p = by("plans", "tcode", t["uuid"]) or {}
        os_ = [o for o in D["orders"] if o["tid"] == t["uuid"] and o["status"] in (1, 2)
               and m <= (pdate(o["datedelivery"]) or n) < n]
        out.append({"territory": t["uuid"], "period": ds(m), "planqty": p.get("planqty", 0), "planpack": p.get("planpack", 0),
                    "plansum": p.get("plansum", 0), "salqty": int(sum(g["qty"] for o in os_ for g in o["goods"])),
                    "salpack": len({o["rid"] for o in os_}), "salsum": int(sum(o["sum"] for o in os_)),
                    "workdays": p.get("workdays", 0)})
    return out


def pay(d):
    return {"docid": d["docid"], "sum": float(d["sum"]), "sumquickpay": float(d["kaspi"])}


def sales(docs):
    return {"sales": pick(docs, "sales"), "payments": [pay(d) for d in docs]}


def find_sale(key):
    return next((d for d in D["saledocs"] if key in (d["docid"], d["number"])), None)


def full(u):
    """The first load of a device: everything the user works with."""
    ts, mine = tids(u), own_stores(u)
    return dict(
        territory=pick(terrs(u, True), "territory"), stores=pick(D["stores"], "stores"), users=pick(D["users"], "users"),
        pricelists=pick(D["pricelists"], "pricelists"), prices=prices(), series=pick(D["series"], "series"),
        nomenclature=pick(D["nomenclature"], "nomenclature"), clients=pick(D["clients"], "clients"),
        cllist_v2=routes(ts), specprice=pick([r for r in D["specprice"] if r["tcode"] in ts], "specprice"),
        promo=pick([r for r in D["promo"] if r["tcode"] in ts], "promo"), dbts=dbts(ts), spcons_v2=spcons(ts),
        spdate_v2={"crc32": crc(D["spdate"]), "data": D["spdate"]},
        orders=pick([o for o in D["orders"] if o["tid"] in ts], "orders"),
        storedocs=pick([s for s in D["storedocs"] if {s["ssender"], s["sreceiver"]} & user_stores(u)], "storedocs"),
        firstinit=3, **sales([d for d in D["saledocs"] if d["sid"] in mine]))


def getdata(u, req):
    dev = DEV.setdefault(u["uuid"], {"rev": 0, "cash": 0})
    if req.get("firstinit"):
        r = full(u)
    else:  # what others changed in the office since the user's last getdata (the app's device id is new each run)
        r, ts, mine = {}, tids(u), own_stores(u)
        new = lambda c, ok: [x for x in D[c] if x.get("_rev", 0) > dev["rev"] and x.get("_src") != u["uuid"] and ok(x)]
        us = new("users", lambda x: True)
        sd = new("saledocs", lambda d: d["sid"] in mine or d["firstsid"] in mine)
        od = new("orders", lambda o: o["tid"] in ts)
        cs = new("cash", lambda c: c["tid"] in ts)
        if us:
            r["users"] = pick(us, "users")
        if sd:
            r.update(sales(sd))
        if od:
            r["orders"] = pick(od, "orders")
        if cs:
            r["cash"] = pick(cs, "cash")
    r.update(info=info(u), stocks=stocks(user_stores(u)), fastreports=fastreports(u))
    if req.get("newday") == 1:
        r["newday"] = 1
    dev["rev"] = REV[0]
    return r


def take_order(u, j):
    """Stores an order as the app sends it (senddata orders, putorder): (order, "") or (None, reason)."""
    t = by("territory", "uuid", j.get("tcode"))
    lines = j.get("set") or []
    err = ("территория не закреплена за агентом" if not t or t["uuid"] not in tids(u) else
           "неизвестный клиент" if not by("clients", "uuid", j.get("rcode")) else
           "в заказе нет строк" if not lines else
           "неизвестный товар" if any(not by("nomenclature", "uuid", g.get("nom")) for g in lines) else "")
    if err:
        return None, "Заказ не принят: " + err
    o = by("orders", "docid", j["docid"])
    if o is None:
        o = {"docid": j["docid"], "number": "%011d" % (max(int(x["number"]) for x in D["orders"]) + 1)}
        D["orders"].append(o)
    goods = []
    for g in lines:
        ser = g.get("ser") or next((s["ser"] for s in D["stocks"] if s["str"] == t["storecode"] and s["nom"] == g["nom"]),
                                   D["series"][0]["ser"])
        goods.append({"nom": g["nom"], "ser": ser, "qty": float(g["qty"]), "prs": float(g["prs"])})
    base = round(sum(g["qty"] * g["prs"] for g in goods), 2)
    total = float(j.get("sum") or base)
    o.update(data=nd(j.get("din")), datein=nd(j.get("din")), dateout=nd(j.get("dout")), datedelivery=nd(j.get("date")),
             rid=j["rcode"], tid=t["uuid"], pid=j.get("pcode") or t["gprice"], sid=t["storecode"], sum=total,
             cons=str(j.get("cons", 0)), inv=str(j.get("inv", 0)), promocode=j.get("promo") or "",
             masterid=j.get("ozakaz") or ZERO, status=1, comment=j.get("comment") or "", place=j.get("place") or "",
             dsc=int(j.get("dsc") or 0), basesum=base, dscsum=round(max(base - total, 0), 2), goods=goods, user=u["uuid"])
    o.pop("deltime", None)
    touch(o, u["uuid"])
    return o, ""


def take_sale(u, j):
    """Stores a delivery result (senddata sales, putsales5); returns its salesconf line and the document."""
    d = find_sale(j.get("docid"))
    st = int(j.get("status") or 0)
    if not d:
        return {"docid": str(j.get("docid")), "status": 1, "comment": "Документ не найден в офисе"}, None
    if st == 0:
        return None, d
    d.update(statusV2=st, payfrm=j.get("payfrm") or d["payfrm"], place=j.get("position") or d["place"],
             modtime=nd(j.get("modtime")))
    if j.get("store") in {s["uuid"] for s in D["stores"]}:
        d["sid"] = j["store"]
    if "backtype" in j:
        d["backtype"] = str(j["backtype"])
    touch(d, u["uuid"])
    return {"docid": d["docid"], "status": 0 if st == 5 else st,
            "comment": "Документ закрыт" if st == 5 else "Результат доставки принят"}, d


def replace(u, key):
    """Hands a sale document (by id or number) over to the user's own store."""
    d, mine = find_sale(key), sorted(own_stores(u))
    if not d or not mine:
        return None
    if d["sid"] not in mine:
        d["sid"] = mine[0]
        touch(d)
    return d


NEED = {"territory": "territory", "retail": "clients", "store": "stores", "user": "users", "pricelist": "pricelists",
        "goods": "nomenclature"}


def senddata(u, req):
    r, docs = {}, []
    for item in req.get("needupdate", []):
        for table, code in item.items():
            if table == "dbts":
                r["dbts"] = dbts({code})
            elif table in NEED:
                coll = NEED[table]
                found = pick([x for x in D[coll] if x["uuid"] == code], coll)
                r.setdefault(coll, []).extend(found)
                if coll == "pricelists" and found:
                    r.setdefault("prices", []).extend(prices({code}))
    for j in req.get("orders", []):
        o, err = take_order(u, j)
        if err:
            r.setdefault("baddocs", []).append({"status": 4, "docid": j.get("docid", ""), "result": err})
        elif "orderconf" not in r:
            r["orderconf"] = {"firstid": o["docid"], "secondid": o["docid"], "status": 0, "comment": "Заказ принят, № " + o["number"]}
        else:
            r.setdefault("orders", []).append(pick([o], "orders")[0])
    for j in req.get("sales", []):
        conf, d = take_sale(u, j)
        if conf:
            r.setdefault("salesconf", []).append(conf)
        if d and conf:
            docs.append(d)
    rep = req.get("replace") or {}
    d = rep and replace(u, rep.get("docid"))
    if d:
        docs.append(d)
    if docs:
        r.update(sales(docs))
    return r


def soap_op(u, op, p):
    ts = tids(u)
    if op == "getorders":
        return {"orders": pick([o for o in D["orders"] if o["tid"] in ts and p.get("docid") in ("", o["docid"])], "orders")}
    if op == "putorder":
        j = json.loads(p["order"])
        o, err = take_order(u, j)
        return {"orderconf": {"firstid": j["docid"], "secondid": j["docid"], "status": 4 if err else 0,
                              "comment": err or "Заказ принят, № " + o["number"]}}
    if op == "delorder":
        o = by("orders", "docid", p.get("docid"))
        if not o:
            st, msg = 3, "Заказ в офисе не найден"
        elif o["tid"] not in ts or o["status"] != 1:
            st, msg = o["status"], "Удаление невозможно: " + ("заказ уже обработан" if o["tid"] in ts else "заказ другого агента")
        else:
            o.update(status=3, deltime=ds(datetime.now()))
            touch(o, u["uuid"])
            st, msg = 3, "Заказ удален в офисе"
        return {"baddocs": [{"status": st, "docid": p.get("docid", ""), "result": msg}]}
    if op == "cashgetdoc":
        rows, dev = [c for c in D["cash"] if c["tid"] in ts], DEV.setdefault(u["uuid"], {"rev": 0, "cash": 0})
        off = dev["cash"] if dev["cash"] < len(rows) else 0
        dev["cash"] = off + PAGE if off + PAGE < len(rows) else 0
        return {"kassy": pick(D["kassy"], "kassy"), "cash": pick(rows[off:off + PAGE], "cash"), "size": str(PAGE),
                "sizeismax": "1" if dev["cash"] else "0"}
    if op == "putcash":
        j = json.loads(p["data"])
        c = by("cash", "docid", j.get("docid"))
        if not c:
            return {"cashconf": {"docid": str(j.get("docid")), "status": 0, "comment": "ПКО в офисе не найден"}}
        st = int(j.get("status") or 0)
        c.update(status=st if st in (1, 2, 3) else c["status"], sum=float(j.get("sum") or c["sum"]),
                 position=j.get("position") or "", modtime=nd(j.get("modtime")))
        touch(c, u["uuid"])
        return {"cashconf": {"docid": c["docid"], "status": c["status"], "comment": "ПКО принят"}}
    if op in ("getsales5", "getsalesaln"):
        keys = [x["code"] for x in json.loads(p["docid"])["reqsales"]] if op == "getsalesaln" else [p.get("docid", "")]
        mine = own_stores(u)
        return sales([d for d in D["saledocs"] if (d["sid"] in mine and "" in keys) or d["docid"] in keys])
    if op == "putsales5":
        conf, d = take_sale(u, json.loads(p["data"]))
        return dict({"salesconf": [conf] if conf else []}, **(sales([d]) if d and conf else {}))
    if op in ("getprices", "reqdata"):
        return {"pricelists": pick(D["pricelists"], "pricelists"), "prices": prices()} if p.get("name", "prices") == "prices" else {}
    if op == "getclients":
        return {"clients": pick(D["clients"], "clients"), "cllist_v2": routes(ts), "size": str(len(D["clients"])), "sizeismax": "0"}
    if op == "getspcons":
        return {"spcons_v2": spcons(ts)}
    if op == "getstocksforterritory":
        t = by("territory", "uuid", p.get("code"))
        return {"stocks": stocks({t["storecode"]}, "territory")} if t else {}
    if op == "getterritoryforuser":
        return {"territory": pick(terrs(u), "territory")}
    byid = {"getclientbyid": "clients", "getstorebyid": "stores", "getuserbyid": "users", "getnomenclaturebyid": "nomenclature",
            "gettp": "pricelists"}
    if op in byid:
        return {byid[op]: pick([x for x in D[byid[op]] if x["uuid"] == p.get("id", p.get("code"))], byid[op])}
    if op == "getprice":
        return {"prices": prices({p.get("code")})}
    if op == "checksales":
        d = find_sale(p.get("docid"))
        if not d:
            return {"checksales": {"status": 0, "comment": "Документ в офисе не найден"}}
        if d["sid"] in own_stores(u):
            touch(d)
            return {"checksales": {"status": 1, "comment": "Документ закреплен за вами"}}
        owner = by("users", "uuid", by("stores", "uuid", d["sid"])["user"])
        return {"checksales": {"status": 2, "comment": "Документ у экспедитора " + (owner or {}).get("name", "")}}
    if op == "replaceexp":
        d = replace(u, p.get("docid"))
        return {"replaceexp": d and {"docid": d["docid"], "status": 1, "comment": "Документ передан экспедитору " + u["name"]}}
    return None


# --- reports: Base64 of UTF-8 HTML -------------------------------------------------------------------------
REPORTS = {"plan": "plan", "getreportplan": "plan", "getreportdbt": "dbt", "getreportsales": "sales", "delreport": "del",
           "getdelreport": "del", "getreportcash": "cash", "getreportjpaln": "jpaln"}


def page(title, head, rows, total=None):
    tr = lambda cells, tag="td": "<tr>" + "".join("<%s>%s</%s>" % (tag, html.escape(str(c)), tag) for c in cells) + "</tr>"
    body = tr(head, "th") + "".join(map(tr, rows)) + (tr(total, "th") if total else "") if rows else "<tr><td>Нет данных</td></tr>"
    doc = '<html><head><meta charset="utf-8"><title>%s</title></head><body><h3>%s</h3><table border="1" cellpadding="3">%s' \
          '</table></body></html>' % ((html.escape(title),) * 2 + (body,))
    return base64.b64encode(doc.encode("utf-8")).decode()


def report(u, name, date, mode):
    kind = REPORTS.get(name)
    if not kind:
        return ""
    day = mode in ("1", "3") and kind in ("sales", "del", "cash")
    a = (pdate(date) or today()).replace(hour=0, minute=0)
    a = a if day else a.replace(day=1)
    b = a + timedelta(days=1) if day else (a + timedelta(days=32)).replace(day=1)
    inp = lambda s: a <= (pdate(s) or b) < b
    per = a.strftime("%d.%m.%Y") if day else a.strftime("%m.%Y")
    ts = tids(u)
    name_of = lambda coll, key: (by(coll, "uuid", key) or {}).get("name", key)
    money = lambda x: "%.2f" % x
    live = [o for o in D["orders"] if o["tid"] in ts and o["status"] in (1, 2) and inp(o["datedelivery"])]
    if kind == "plan":
        rows = []
        for t in terrs(u):
            p = (by("plans", "tcode", t["uuid"]) or {}).get("plansum", 0)
            s = sum(o["sum"] for o in live if o["tid"] == t["uuid"])
            rows.append((t["name"], money(p), money(s), "%d%%" % (100 * s / p) if p else "-"))
        return page("План продаж за " + per, ("Территория", "План", "Продажи", "Выполнение"), rows)
    if kind == "dbt":
        rows = [r for r in D["debts"] if r["tcode"] in ts]
        return page("Дебиторская задолженность на " + today().strftime("%d.%m.%Y"), ("Покупатель", "Документ", "Дата", "Сумма", "Долг"),
                    [(name_of("clients", r["clcode"]), r["dnum"], pdate(r["ddate"]).strftime("%d.%m.%Y"), money(r["dsum"]),
                      money(r["dbsum"])) for r in rows], ("Итого", "", "", "", money(sum(r["dbsum"] for r in rows))))
    if kind == "sales":
        agg = {}
        for o in live:
            for g in o["goods"] if mode in ("0", "1") else [{"nom": o["rid"], "qty": 1, "prs": o["sum"]}]:
                q, s = agg.get(g["nom"], (0, 0))
                agg[g["nom"]] = (q + g["qty"], s + g["qty"] * g["prs"])
        coll, head = ("nomenclature", "Товар") if mode in ("0", "1") else ("clients", "Покупатель")
        rows = sorted((name_of(coll, k), "%g" % q, money(s)) for k, (q, s) in agg.items())
        return page("Продажи за " + per, (head, "Количество" if coll == "nomenclature" else "Заказов", "Сумма"), rows,
                    ("Итого", "", money(sum(s for q, s in agg.values()))))
    if kind == "del":
        rows = [o for o in D["orders"] if o["tid"] in ts and o["status"] == 3 and inp(o.get("deltime"))]
        return page("Удаленные документы за " + per, ("Номер", "Покупатель", "Дата доставки", "Сумма"),
                    [(o["number"], name_of("clients", o["rid"]), pdate(o["datedelivery"]).strftime("%d.%m.%Y"), money(o["sum"]))
                     for o in rows])
    if kind == "cash":
        rows = [c for c in D["cash"] if c["tid"] in ts and inp(c["date"])]
        kassa = lambda k: next((x["name"] for x in D["kassy"] if x["code"] == k), k)
        return page("Касса за " + per, ("Номер", "Дата", "Покупатель", "Касса", "Сумма", "Статус"),
                    [(c["number"], pdate(c["date"]).strftime("%d.%m.%Y"), name_of("clients", c["rid"]), kassa(c["kid"]),
                      money(c["sum"]), c["status"]) for c in rows], ("Итого", "", "", "", money(sum(c["sum"] for c in rows)), ""))
    rows = [r for r in D["jpaln"] if r["tid"] in ts and inp(r["date"])]
    return page("Зарплатные проекты за " + per, ("Покупатель", "Территория", "Карт оформлено"),
                [(name_of("clients", r["rid"]), name_of("territory", r["tid"]), r["qty"]) for r in rows],
                ("Итого", "", sum(r["qty"] for r in rows)))


def registration(j):
    """Sets the region and role of the user it names; region and role 0 remove the registration."""
    us = by("users", "uuid", j.get("agent"))
    if not us:
        return "Агент не найден"
    reg, mode = int(j.get("region") or 0), int(j.get("mode") or 0)
    us.update(region=reg, mode=mode, pin="%04d" % random.randrange(10000) if reg and mode else "")
    touch(us)
    return "OK"


def soap(u, body):
    root = ET.fromstring(body.encode("utf-8"))
    local = lambda e: e.tag.rsplit("}", 1)[-1]
    op = next(e for e in root if local(e) == "Body")[0]
    ns = op.tag[1:].split("}")[0] if op.tag.startswith("{") else ""
    name, params = local(op), {local(c): c.text or "" for c in op}
    res = report(u, name, params.get("date", ""), params.get("mode", "0")) if name in REPORTS else soap_op(u, name, params)
    env = '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>%s</soap:Body></soap:Envelope>'
    if res is None:
        return 500, env % ("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown operation %s</faultstring>"
                           "</soap:Fault>" % escape(name))
    text = res if isinstance(res, str) else json.dumps(res)
    return 200, env % ('<m:%sResponse xmlns:m="%s"><m:return>%s</m:return></m:%sResponse>'
                       % (name, escape(ns, {'"': "&quot;"}), escape(text), name))


def auth(h):
    a = h.headers.get("Authorization", "")
    try:
        login, _, pw = base64.b64decode(a[6:]).decode("utf-8").partition(":") if a.startswith("Basic ") else ("", "", "")
    except ValueError:
        return None
    return next((u for u in D["users"] if login and u.get("login") == login and u.get("password") == pw), None)


def route(h, path, body):
    if path.endswith("/hs/mt/registration"):
        return 200, "text/plain", registration(json.loads(body or "{}"))
    u = auth(h)
    if not u:
        return 401, "text/plain", "authorization required"
    if path.endswith("/ws/mt"):
        code, xml = soap(u, body)
        return code, "text/xml; charset=utf-8", xml
    if path.endswith("/hs/mt/getdata") or path.endswith("/hs/mt/senddata"):
        req = json.loads(body or "{}")
        if path.endswith("/senddata"):
            return 200, "application/json", json.dumps(senddata(u, req))
        if "reports" in req:
            rp = req["reports"]
            return 200, "text/plain", report(u, rp.get("name", ""), rp.get("date", ""), str(rp.get("mode", "0")))
        if "payment" in req:
            d = find_sale(req["payment"])
            return 200, "application/json", json.dumps({"payments": [pay(d)] if d else []})
        return 200, "application/json", json.dumps(getdata(u, req))
    return 404, "text/plain", "unknown path " + path


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        with LOCK:
            try:
                code, ctype, text = route(self, self.path.split("?")[0].rstrip("/"), body)
            except Exception as e:  # a request the server can't read
                code, ctype, text = 400, "text/plain", "bad request: %r" % e
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="office"')
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    D.update(load(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "office_data.json")))
    print("office server on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

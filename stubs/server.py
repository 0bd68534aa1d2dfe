#!/usr/bin/env python3
"""Stand-in for the app's back-end server (NetApi, http://api.vendor.example/as-api/).

Not the real back-end: a small HTTP server with its own store, loaded from a JSON file at start
(machine settings, goods with slots and stock, ads with time windows, doctors, pre-orders,
orders). The app reaches it as a plain HTTP proxy (-Dhttp.proxyHost=127.0.0.1
-Dhttp.proxyPort=N): it serves host api.vendor.example only and forwards nothing.

Options: --port N (0 = a free port), --data FILE, --pay-after SECONDS.
First stdout line: "listening on PORT". Typed commands on stdin:
  paid [orderNo]     mark an order paid (newest unpaid one without orderNo); stock drops
  cancel [orderNo]   mark an order cancelled
  orders             list the orders
  quit               stop the server
"""
import argparse
import hashlib
import json
import os
import random
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "api.vendor.example"
BASE = "/as-api/"
BASE_URL = "http://" + HOST + BASE
LOCAL_HOSTS = ("127.0.0.1", "localhost", HOST)

lock = threading.RLock()
store = {}
files = {}
check_codes = {}
pay_after = None


def out(line):
    with lock:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def png(name, w=64, h=64):
    """A small solid PNG whose colour comes from its name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    row = b"\x00" + bytes((r, g, b)) * w
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def make_file(name):
    if name.endswith(".png") or name.endswith(".jpg"):
        return png(name)
    if name.endswith(".apk"):
        return b"PK\x05\x06" + b"\x00" * 18  # an empty zip
    return b"\x00\x00\x00\x18ftypmp42" + name.encode()  # a few bytes standing for a video


def file_url(name):
    return BASE_URL + "files/" + name


def load(path):
    with open(path, encoding="utf-8") as f:
        store.update(json.load(f))
    for key in ("goods", "ads", "doctors", "preOrders", "orders", "outGoodsLogs"):
        store.setdefault(key, [])
    names = [ad["file"] for ad in store["ads"]] + [g["goodsPic"] for g in store["goods"]]
    if "apk" in store:
        names.append(store["apk"]["file"])
    for name in names:
        files[name] = make_file(name)


def goods_stock(g):
    """Units the goods can still give: the slot stock, per part for multi-part goods."""
    parts = {}
    for s in g["sliderList"]:
        parts[s.get("goodsPartNo", 1)] = parts.get(s.get("goodsPartNo", 1), 0) + s["sliderStock"]
    return min(parts.values()) if parts else 0


def goods_json(g):
    keys = ("goodsId", "goodsName", "goodsNumber", "goodsPartCount", "price", "discountedPrice",
            "sort", "cupboardNo", "strategy", "sliderList")
    d = {k: g[k] for k in keys if k in g}
    d["goodsPic"] = file_url(g["goodsPic"])
    d["stock"] = goods_stock(g)
    return d


def find_goods(gid):
    for g in store["goods"]:
        if g["goodsId"] == gid:
            return g
    return None


def detail_lines(detail_str):
    """The order lines of a detailListStr: [{gId, gCount, sliderNo, cupboardNo, gPrice, ...}]."""
    try:
        lines = json.loads(detail_str or "")
    except ValueError:
        return None
    if not isinstance(lines, list) or not lines:
        return None
    for line in lines:
        if not isinstance(line, dict) or find_goods(line.get("gId")) is None:
            return None
    return lines


def take_stock(lines):
    """Lowers slot stock by the order lines (sliderNo "a;b;c" takes one from each part's slot)."""
    for line in lines:
        g = find_goods(line["gId"])
        sliders = [int(n) for n in str(line.get("sliderNo", "")).split(";") if n.strip()]
        count = int(line.get("gCount", 1)) if len(sliders) == 1 else 1
        for no in sliders:
            for s in g["sliderList"]:
                if s["sliderNo"] == no and s.get("cupboardNo") == line.get("cupboardNo", s.get("cupboardNo")):
                    s["sliderStock"] = max(0, s["sliderStock"] - count)
                    break


def find_order(order_no=None):
    orders = store["orders"]
    if order_no:
        return next((o for o in orders if o["orderNo"] == order_no), None)
    return next((o for o in reversed(orders) if o["payStatus"] == 0), None)


def set_pay_status(order_no, pay_status):
    with lock:
        o = find_order(order_no)
        if o is None:
            out("no such unpaid order" if not order_no else "no order " + order_no)
            return
        if o["payStatus"] != 0:
            out("order %s already %s" % (o["orderNo"], "paid" if o["payStatus"] == 1 else "cancelled"))
            return
        o["payStatus"] = pay_status
        if pay_status == 1:
            take_stock(o["lines"])
        out("order %s %s" % (o["orderNo"], "paid" if pay_status == 1 else "cancelled"))


def new_order_no():
    return time.strftime("%Y%m%d%H%M%S") + "%04d" % (len(store["orders"]) + 1)


def ok(**fields):
    d = {"status": "200"}
    d.update(fields)
    return d


def fail(status, msg):
    return {"status": status, "msg": msg}


# ---- endpoints: (query params, JSON body) -> reply object

def init_machine(q, body):
    store.setdefault("machine", {})["mid"] = q.get("mid", "")
    return ok(msg="ok")


def get_latest(q, body):
    apk = store["apk"]
    return ok(data={"versionCode": apk["versionCode"], "versionNo": apk["versionNo"],
                    "url": file_url(apk["file"])})


def machine_settings(q, body):
    m = store["machine"]
    keys = ("hardwareType", "agentPhoneNumber", "scanCodePrompt", "inputCodePrompt",
            "ticketContent", "cupboardList")
    return ok(data={k: m[k] for k in keys if k in m})


def hardware_type(q, body):
    if "hardwareType" in q:
        try:
            store["machine"]["hardwareType"] = int(q["hardwareType"])
        except ValueError:
            return fail("400", "bad hardwareType")
    return ok(data={"hardwareType": store["machine"].get("hardwareType", 0)})


def machine_info(q, body):
    m = store["machine"]
    detail = []
    for g in store["goods"]:
        detail.append({"gid": g["goodsId"], "gName": g["goodsName"], "number": g["goodsNumber"],
                       "gPic": file_url(g["goodsPic"]), "partCount": g["goodsPartCount"],
                       "gNum": goods_stock(g), "gPrice": g["price"],
                       "gDiscountedPrice": g["discountedPrice"],
                       "detail": [{"sliderNo": s["sliderNo"], "motorNo": s["motorNo"],
                                   "gStock": s["sliderStock"], "partNo": s.get("goodsPartNo", 1)}
                                  for s in g["sliderList"]]})
    return ok(machineNotice=m.get("machineNotice", ""), leftCoin=m.get("leftCoin", 0),
              leftPaperMoney=m.get("leftPaperMoney", 0), detailList=detail)


def cupboard_goods(q, body):
    m = store["machine"]
    try:
        no = int(q.get("cupboardNo", ""))
    except ValueError:
        return fail("400", "bad cupboardNo")
    goods = [goods_json(g) for g in store["goods"] if g.get("cupboardNo") == no]
    return ok(data={"leftCoin": m.get("leftCoin", 0), "leftPaperMoney": m.get("leftPaperMoney", 0),
                    "goodsList": goods})


def machine_goods(q, body):
    return ok(data=[goods_json(g) for g in sorted(store["goods"], key=lambda g: g.get("sort", 0))])


def cupboard_good(q, body):
    number = q.get("number", "")
    g = next((g for g in store["goods"] if g["goodsNumber"] == number), None)
    if g is None:
        return fail("404", "no goods numbered " + number)
    return ok(data={"goodsId": g["goodsId"], "stock": goods_stock(g)})


def goods_desc(q, body):
    try:
        g = find_goods(int(q.get("gId", "")))
    except ValueError:
        g = None
    if g is None:
        return fail("404", "no such goods")
    return ok(result={"gid": g["goodsId"], "gDesc": g.get("desc", "")})


def ad_list(q, body):
    ads = []
    for ad in sorted(store["ads"], key=lambda a: a.get("sort", 0)):
        d = {k: v for k, v in ad.items() if k != "file"}
        d["adPath"] = ad.get("path") or file_url(ad["file"])  # path: a USB ad's file on the machine
        d["fileDigest"] = hashlib.md5(files[ad["file"]]).hexdigest().upper()
        ads.append(d)
    return ok(adList=ads)


def ad_play_num(q, body):
    for item in (body or {}).get("list", []):
        ad = next((a for a in store["ads"] if a["adId"] == item.get("adId")), None)
        if ad is not None:
            ad["playTotalNum"] = ad.get("playTotalNum", 0) + int(item.get("playNum", 0))
            out("ad %s played %s more times, %d in all" % (ad["adId"], item.get("playNum"), ad["playTotalNum"]))
    return ok()


def doctor_items(d):
    return [{"goodsId": gid} for gid in d.get("goods", [])]


def doctor_info(q, body):
    code = q.get("code", "")
    d = next((d for d in store["doctors"] if d["code"] == code), None)
    if d is None:  # the reply the callers take as "no such doctor"
        return ok(doctorId=0, msg="no doctor with code " + code)
    return ok(doctorId=d["doctorId"], itemList=doctor_items(d))


def doctor_by_number(q, body):
    number = q.get("number", "")
    d = next((d for d in store["doctors"] if d["number"] == number), None)
    if d is None:
        return fail("404", "no doctor numbered " + number)
    return ok(data=d["doctorId"], itemList=doctor_items(d))


def bill_by_code(q, body):
    code = q.get("code", "")
    p = next((p for p in store["preOrders"] if p["code"] == code), None)
    if p is None:
        return fail("404", "no pre-order " + code)
    return ok(data={"doctorId": p["doctorId"], "itemList": p["itemList"]})


def create_pre_order(q, body):
    body = body or {}
    lines = detail_lines(body.get("detailListStr"))
    if lines is None:
        return fail("400", "no valid order lines")
    order_no = new_order_no()
    o = {"orderNo": order_no, "createTime": now(), "payStatus": 0, "payType": body.get("payType"),
         "totalAmount": body.get("totalAmount"), "discountedAmount": body.get("discountedAmount"),
         "doctorId": body.get("doctorId"), "mid": body.get("mid"), "lines": lines}
    store["orders"].append(o)
    out("order %s created: %s fen, %d line(s); type `paid %s` or `cancel %s`"
        % (order_no, o["discountedAmount"], len(lines), order_no, order_no))
    if pay_after is not None:
        threading.Timer(pay_after, set_pay_status, (order_no, 1)).start()
    return ok(data={"payCode": BASE_URL + "pay?orderNo=" + order_no, "orderNo": order_no,
                    "createTime": o["createTime"], "url": BASE_URL + "invoice?orderNo=" + order_no})


def order_info(q, body):
    o = find_order(q.get("orderNo", "")) if q.get("orderNo") else None
    if o is None:
        return fail("404", "no such order")
    return ok(orderNo=o["orderNo"], payStatus=o["payStatus"], createTime=o["createTime"])


def create_cash_order(q, body):
    body = body or {}
    orders = body["param"] if "param" in body else [body]
    for c in orders:
        lines = detail_lines(c.get("detailListStr")) or []
        take_stock(lines)
        store["orders"].append({"orderNo": c.get("orderNo") or new_order_no(), "payStatus": 1,
                                "createTime": c.get("orderTime") or now(), "payType": "cash",
                                "totalAmount": c.get("totalAmount"), "lines": lines})
        out("cash order %s stored" % store["orders"][-1]["orderNo"])
    return ok()


def out_goods_log(q, body):
    body = body or {}
    body["time"] = now()
    store["outGoodsLogs"].append(body)
    out("outGoodsLog: " + json.dumps(body, ensure_ascii=False))
    return ok()


def send_check_code(q, body):
    mid = q.get("mid", "")
    code = "%06d" % random.randint(0, 999999)
    check_codes[mid] = code
    out("check code for %s: %s" % (mid or "?", code))
    return ok(msg="sent")


def validate_check_code(q, body):
    mid = q.get("mid", "")
    if check_codes.get(mid) and check_codes.get(mid) == q.get("checkCode"):
        del check_codes[mid]
        return ok(msg="ok")
    return fail("401", "wrong check code")


ROUTES = {
    "mi/initMachine": init_machine, "apk/getLatest": get_latest,
    "mi/getMachineSettings": machine_settings, "mi/updateOrQueryHardwareType": hardware_type,
    "mi/getMachineInfo": machine_info, "mi/listCupboardGoods": cupboard_goods,
    "mi/listMachineGoods": machine_goods, "mi/getCupboardGood": cupboard_good,
    "goods/getGoodsDesc": goods_desc, "ad/getAdList": ad_list, "ad/updateAdPlayNum": ad_play_num,
    "doctor/getDoctorInfo": doctor_info, "doctor/getDoctorIdByNumber": doctor_by_number,
    "doctorBill/queryByCode": bill_by_code, "order/createPreOrder": create_pre_order,
    "order/getOrderInfo": order_info, "order/create": create_cash_order,
    "outGoodsLog/add": out_goods_log, "sendCheckCode": send_check_code,
    "validateCheckCode": validate_check_code,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, data, ctype="application/json;charset=UTF-8"):
        if isinstance(data, dict):
            data = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        host = url.hostname if url.scheme else (self.headers.get("Host") or "").split(":")[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if url.scheme not in ("", "http") or host not in LOCAL_HOSTS or self.command == "CONNECT":
            return self.reply(502, {"status": "502", "msg": "only " + HOST + " is served"})
        if not url.path.startswith(BASE):
            return self.reply(404, {"status": "404", "msg": "not found"})
        name = url.path[len(BASE):]
        if name.startswith("files/") and name[6:] in files:
            ctype = "image/png" if name.endswith(".png") else "application/octet-stream"
            return self.reply(200, files[name[6:]], ctype)
        route = ROUTES.get(name[:-3] if name.endswith(".do") else name)
        if route is None:
            return self.reply(404, {"status": "404", "msg": "not found"})
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            body = json.loads(raw.decode("utf-8")) if raw else None
        except ValueError:
            return self.reply(400, {"status": "400", "msg": "bad JSON"})
        with lock:
            self.reply(200, route(q, body))

    do_GET = do_POST = do_HEAD = do_CONNECT = handle_any

    def log_message(self, fmt, *args):
        out("%s %s" % (self.address_string(), fmt % args))


def commands(server):
    for line in sys.stdin or ():
        words = line.split()
        if not words:
            continue
        if words[0] in ("paid", "cancel"):
            set_pay_status(words[1] if len(words) > 1 else None, 1 if words[0] == "paid" else 2)
        elif words[0] == "orders":
            with lock:
                for o in store["orders"]:
                    out("%s %s payStatus=%s amount=%s" % (o["orderNo"], o["createTime"],
                                                          o["payStatus"], o.get("discountedAmount")))
        elif words[0] == "quit":
            break
        else:
            out("commands: paid [orderNo] | cancel [orderNo] | orders | quit")
    else:
        return  # stdin closed: keep serving
    server.shutdown()


def main():
    global pay_after
    p = argparse.ArgumentParser(description="stand-in back-end server")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "server-data.json"))
    p.add_argument("--pay-after", type=float, default=None)
    a = p.parse_args()
    pay_after = a.pay_after
    load(a.data)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    out("listening on %d" % server.server_address[1])
    threading.Thread(target=commands, args=(server,), daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

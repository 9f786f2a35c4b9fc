#!/usr/bin/env python3
"""Stand-in for the chain's product-service (the real server is not part of this project).

Serves only what ProductServiceClient and WmsProductClient call, computed from data.json:
articles, groups, recipes, price history, promotions and article merges. Late-merge reports
sent by POST are printed to stdout. Bearer tokens are not checked.

Usage: python3 stubs/product-service/product_service.py [--port 8091] [--data path/to/data.json]
"""
import argparse
import json
import os
import re
import sys
import uuid
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = {}


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f, parse_float=Decimal)
    data["groupsById"] = {g["id"].lower(): g for g in data["groups"]}
    data["articlesById"] = {a["id"].lower(): a for a in data["articles"]}
    return data


def to_json(obj):
    # Decimals go out as JSON numbers with their exact text (e.g. 1.20 stays 1.20).
    text = json.dumps(obj, ensure_ascii=False, default=lambda d: "@@%s@@" % d)
    return re.sub(r'"@@(.*?)@@"', r"\1", text).encode("utf-8")


def product_view(a):
    groups = [DATA["groupsById"][g.lower()] for g in a.get("groupIds", []) if g.lower() in DATA["groupsById"]]
    own_type = a.get("expiryDateType")
    # The rule in effect: the article's own, else the first of its groups that has one.
    in_effect = own_type or next((g["expiryDateType"] for g in groups if g.get("expiryDateType")), None)
    sale = a.get("salePrice")
    if a.get("weighted"):
        per_kg = sale
    elif sale is not None and a.get("netKg"):
        per_kg = (sale / a["netKg"]).quantize(Decimal("0.01"))
    else:
        per_kg = None
    return {
        "id": a["id"], "name": a["name"], "displayName": a.get("displayName"),
        "pluCode": a.get("pluCode"), "barcodes": a.get("barcodes", []),
        "weighted": bool(a.get("weighted")), "purchasePrice": a.get("purchasePrice"),
        "composite": bool(a.get("recipe")), "groupNames": [g["name"] for g in groups],
        "salePrice": sale, "unitOfMeasure": a.get("unitOfMeasure"), "vatPercent": a.get("vatPercent"),
        "expiryDateType": own_type, "expiryDateTypeInEffect": in_effect,
        "scaleBarcodeFormat": a.get("scaleBarcodeFormat"), "pricePerKg": per_kg,
        "shelfLifeDays": a.get("shelfLifeDays"),
    }


def parse_uuid(text):
    try:
        return str(uuid.UUID(text))
    except ValueError:
        return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body=None):
        payload = b"" if body is None else to_json(body)
        self.send_response(status)
        if payload:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def error(self, status, message):
        self.send(status, {"status": status, "error": message, "path": self.path})

    def article(self, raw_id):
        """The article by id text, or None after answering 400/404."""
        aid = parse_uuid(raw_id)
        if aid is None:
            self.error(400, "not a UUID: " + raw_id)
            return None
        a = DATA["articlesById"].get(aid)
        if a is None:
            self.error(404, "no article " + aid)
        return a

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        articles = DATA["articles"]
        if parts == ["api", "promotions"]:
            return self.send(200, [{k: p[k] for k in ("id", "articleGroupId", "discountPercent",
                                                      "startDate", "endDate", "active")}
                                   for p in DATA["promotions"]])
        if parts[:2] != ["api", "products"] or len(parts) < 3:
            return self.error(404, "no such endpoint")
        rest = parts[2:]
        if rest == ["active"]:
            return self.send(200, [product_view(a) for a in articles if a.get("active")])
        if rest == ["merges", "settled"]:
            return self.send(200, [{"id": m["id"], "targetArticleId": m["targetArticleId"],
                                    "mergedArticleId": m["mergedArticleId"]}
                                   for m in DATA["merges"] if m.get("status") == "SETTLED"])
        if rest == ["storage"]:
            wanted = [i for v in parse_qs(url.query).get("ids", []) for i in v.split(",") if i]
            ids = [parse_uuid(i) for i in wanted]
            if None in ids:
                return self.error(400, "ids must be UUIDs")
            return self.send(200, [{"id": a["id"], "groupIds": a.get("groupIds", [])}
                                   for i in ids if (a := DATA["articlesById"].get(i))])
        if len(rest) == 2 and rest[0] == "by-barcode":
            found = next((a for a in articles if rest[1] in a.get("barcodes", [])), None)
            return self.send(200, product_view(found)) if found else self.error(404, "no barcode " + rest[1])
        if len(rest) == 2 and rest[0] == "by-plu":
            if not re.fullmatch(r"-?\d+", rest[1]):
                return self.error(400, "pluCode must be an integer")
            found = next((a for a in articles if a.get("pluCode") == int(rest[1])), None)
            return self.send(200, product_view(found)) if found else self.error(404, "no PLU " + rest[1])
        if len(rest) == 2 and rest[0] == "by-group":
            gid = parse_uuid(rest[1])
            if gid is None:
                return self.error(400, "not a UUID: " + rest[1])
            return self.send(200, [product_view(a) for a in articles
                                   if gid in (g.lower() for g in a.get("groupIds", []))])
        if len(rest) == 1:
            a = self.article(rest[0])
            return a and self.send(200, product_view(a))
        if len(rest) == 2 and rest[1] == "recipe":
            a = self.article(rest[0])
            if a is None:
                return
            if not a.get("recipe"):
                return self.error(404, "no recipe for " + a["id"])
            return self.send(200, a["recipe"])
        if len(rest) == 2 and rest[1] == "price-history":
            a = self.article(rest[0])
            return a and self.send(200, [h for h in DATA["priceHistory"]
                                         if h["articleId"].lower() == a["id"].lower()])
        return self.error(404, "no such endpoint")

    def do_POST(self):
        parts = urlsplit(self.path).path.strip("/").split("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if len(parts) != 5 or parts[:3] != ["api", "products", "merges"] or parts[4] != "late":
            return self.error(404, "no such endpoint")
        mid = parse_uuid(parts[3])
        if mid is None or not any(m["id"].lower() == mid for m in DATA["merges"]):
            return self.error(404, "no merge " + parts[3])
        try:
            report = json.loads(body or b"{}")
        except ValueError:
            return self.error(400, "body is not JSON")
        entry = {"mergeId": mid, "service": report.get("service"), "moved": report.get("moved")}
        print("LATE_MERGE " + json.dumps(entry, ensure_ascii=False), flush=True)
        self.send(200)

    def log_message(self, fmt, *args):
        sys.stderr.write("product-service: %s\n" % (fmt % args))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for product-service")
    ap.add_argument("--port", type=int, default=8091)
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    args = ap.parse_args()
    DATA.update(load(args.data))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    sys.stderr.write("product-service stub on 127.0.0.1:%d (%s)\n" % (args.port, args.data))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

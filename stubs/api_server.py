#!/usr/bin/env python3
"""Stand-in for the devotional API server, which can't be had here.

Serves, on loopback only, the two calls of SolidJoysService from a JSON data file of
devotionals, sources and snippets:
  GET /collections/lojscgpq/resources?lang=L  the devotionals whose id_with_locale ends in -L,
                                              their sources in "included"
  GET /snippets/ID                            that snippet, 404 for an unknown id
Every request needs the header  Authorization: Token token="TOKEN"  or it gets 401.

Usage: python3 stubs/api_server.py stubs/sample_data.json [--port 8089] [--token local-token]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def resource(kind, item):
    """A JSON:API resource object from a data-file entry: its id, its source and the rest as attributes."""
    attributes = {k: v for k, v in item.items() if k not in ("id", "source")}
    found = {"type": kind, "id": item["id"], "attributes": attributes}
    if item.get("source"):
        found["relationships"] = {"source": {"data": {"type": "sources", "id": item["source"]}}}
    return found


def handler_for(data, token):
    sources = {s["id"]: s for s in data.get("sources", [])}
    snippets = {s["id"]: s for s in data.get("snippets", [])}

    class Handler(BaseHTTPRequestHandler):
        def send(self, status, document):
            body = json.dumps(document).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/vnd.api+json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            url = urlparse(self.path)
            parts = url.path.strip("/").split("/")
            if self.headers.get("Authorization") != 'Token token="%s"' % token:
                return self.send(401, {"errors": [{"status": "401", "title": "Unauthorized"}]})
            if parts == ["collections", "lojscgpq", "resources"]:
                lang = parse_qs(url.query).get("lang", [""])[0]
                devotionals = [d for d in data.get("devotionals", [])
                               if d.get("id_with_locale", "").endswith("-" + lang)]
                used = sorted({d["source"] for d in devotionals if d.get("source") in sources})
                return self.send(200, {
                    "data": [resource("resources_resource", d) for d in devotionals],
                    "included": [resource("sources", sources[s]) for s in used]})
            if len(parts) == 2 and parts[0] == "snippets" and parts[1] in snippets:
                return self.send(200, {"data": resource("snippet", snippets[parts[1]])})
            self.send(404, {"errors": [{"status": "404", "title": "Not found"}]})

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the devotional API, on loopback.")
    parser.add_argument("data", help="JSON file with devotionals, sources and snippets")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--token", default="local-token")
    args = parser.parse_args()
    with open(args.data) as f:
        data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(data, args.token))
    print("serving on http://127.0.0.1:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

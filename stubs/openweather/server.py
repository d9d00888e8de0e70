#!/usr/bin/env python3
"""Stand-in for OpenWeather's current-weather endpoint (/data/2.5/weather), for local runs.

Answers GET /data/2.5/weather?lat=..&lon=..[&units=standard|metric|imperial] with the observation
in observations.csv nearest to the asked place, in the asked units (Kelvin when none is given).
A request without lat and lon is refused with 400. Other paths answer 404.
Usage: python3 stubs/openweather/server.py [port]   (listens on 127.0.0.1, port 8089 by default)
"""
import csv, json, math, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'observations.csv')


def load():
    with open(DATA, newline='') as f:
        return [dict(r, lat=float(r['lat']), lon=float(r['lon']), temp_c=float(r['temp_c']),
                     weather_id=int(r['weather_id'])) for r in csv.DictReader(f)]


def distance(lat1, lon1, lat2, lon2):
    """Great-circle distance in km."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def convert(temp_c, units):
    if units == 'metric':
        return temp_c
    if units == 'imperial':
        return temp_c * 9 / 5 + 32
    return temp_c + 273.15


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.rstrip('/') != '/data/2.5/weather':
            return self.answer(404, {'cod': '404', 'message': 'Internal error'})
        try:
            lat, lon = float(query['lat']), float(query['lon'])
        except (KeyError, ValueError):
            return self.answer(400, {'cod': '400', 'message': 'Nothing to geocode'})
        obs = min(load(), key=lambda o: distance(lat, lon, o['lat'], o['lon']))
        self.answer(200, {
            'coord': {'lon': obs['lon'], 'lat': obs['lat']},
            'weather': [{'id': obs['weather_id'], 'description': obs['description']}],
            'main': {'temp': round(convert(obs['temp_c'], query.get('units', 'standard')), 2)},
            'name': obs['name'],
            'cod': 200,
        })

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print('OpenWeather stand-in on http://127.0.0.1:%d/data/2.5/weather' % port, flush=True)
    HTTPServer(('127.0.0.1', port), Handler).serve_forever()

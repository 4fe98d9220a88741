#!/usr/bin/env python3
# Stand-in map data, since the real maps can't be had here: writes src/main/assets/{comunas.geojson,
# mundo.bin,mapa_base.bin} and stubs/zonas/<codigo>/{comunas.geojson,mapa_base.bin,info.json}. Stdlib only.
import json, os

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAULE = 'region-del-maule'  # the bundled zone, written to the assets

# Divisions are unions of cells of one grid, so neighbours (also across zones) share exact vertices.
XS = [-72.80, -72.10, -71.80, -71.60, -71.45, -71.00, -70.40, -69.40]  # cell column edges, west to east
YS = [-34.20, -34.70, -35.05, -35.20, -35.35, -35.47, -35.58, -35.78, -36.00, -36.50]  # row edges, north to south
CELDAS = [
    'PPSSSFR',
    'LLKKKKR',
    'CNMMMMG',
    'CNNZZMG',
    'CNTEEXG',
    'CUUXXXG',
    'QJJYOXG',
    'QJIIOXG',
    'QQIIOOG',
]
OH, MZ = 'region-de-ohiggins', 'ar-mendoza'
RM, RO = 'Región del Maule', "Región de O'Higgins"
DIVISIONES = {  # letter: zone, codigo, comuna, provincia, region
    'L': (MAULE, '07303', 'Licantén', 'Curicó', RM),
    'K': (MAULE, '07301', 'Curicó', 'Curicó', RM),
    'M': (MAULE, '07304', 'Molina', 'Curicó', RM),
    'C': (MAULE, '07102', 'Constitución', 'Talca', RM),
    'N': (MAULE, '07107', 'Pencahue', 'Talca', RM),
    'Z': (MAULE, '07110', 'San Rafael', 'Talca', RM),
    'T': (MAULE, '07101', 'Talca', 'Talca', RM),
    'E': (MAULE, '07106', 'Pelarco', 'Talca', RM),
    'X': (MAULE, '07109', 'San Clemente', 'Talca', RM),
    'U': (MAULE, '07105', 'Maule', 'Talca', RM),
    'Q': (MAULE, '07201', 'Cauquenes', 'Cauquenes', RM),
    'J': (MAULE, '07406', 'San Javier', 'Linares', RM),
    'Y': (MAULE, '07408', 'Yerbas Buenas', 'Linares', RM),
    'O': (MAULE, '07402', 'Colbún', 'Linares', RM),
    'I': (MAULE, '07401', 'Linares', 'Linares', RM),
    'P': (OH, '06201', 'Pichilemu', 'Cardenal Caro', RO),
    'S': (OH, '06310', 'Santa Cruz', 'Colchagua', RO),
    'F': (OH, '06301', 'San Fernando', 'Colchagua', RO),
    'R': (MZ, 'ar-mendoza-san-rafael', 'San Rafael', 'Mendoza', 'Mendoza'),
    'G': (MZ, 'ar-mendoza-malargue', 'Malargüe', 'Mendoza', 'Mendoza'),
}
ZONAS = {OH: RO, MZ: 'Provincia de Mendoza'}  # installable zones served by the stub, with their names

# Base map per zone: layer -> [(name, [(lat, lon), ...])]. One point for places.
CIUDAD, PUEBLO, ALDEA = 'ciudad', 'pueblo', 'aldea'
RUTA5 = [(-34.70, -71.10), (-34.98, -71.22), (-35.11, -71.31), (-35.30, -71.55), (-35.40, -71.635),
         (-35.44, -71.64), (-35.60, -71.66), (-35.85, -71.62), (-36.10, -71.78), (-36.50, -71.95)]
MAPAS = {
    MAULE: {
        CIUDAD: [('Talca', [(-35.4264, -71.6554)]), ('Curicó', [(-34.9828, -71.2394)]), ('Linares', [(-35.8464, -71.5936)])],
        PUEBLO: [('Constitución', [(-35.3333, -72.4167)]), ('Cauquenes', [(-35.9671, -72.3225)]),
                 ('Molina', [(-35.1139, -71.2825)]), ('San Javier', [(-35.5952, -71.7292)])],
        ALDEA: [('San Clemente', [(-35.5500, -71.4861)]), ('Maule', [(-35.5283, -71.7022)]), ('Pelarco', [(-35.3719, -71.4406)]),
                ('San Rafael', [(-35.2939, -71.5256)]), ('Yerbas Buenas', [(-35.7500, -71.5800)]), ('Colbún', [(-35.6994, -71.4094)]),
                ('Licantén', [(-34.9847, -72.0000)]), ('Pencahue', [(-35.4000, -71.8200)]), ('Vilches', [(-35.5700, -71.0800)]),
                ('Putú', [(-35.2200, -72.2800)])],
        'primaria': [('Ruta 5 Sur', RUTA5),
                     ('Ruta 115-CH', [(-35.435, -71.640), (-35.50, -71.56), (-35.55, -71.45), (-35.62, -71.20), (-35.75, -70.85), (-35.98, -70.40)])],
        'rio': [('Río Maule', [(-36.03, -70.50), (-35.90, -70.85), (-35.75, -71.10), (-35.66, -71.40), (-35.60, -71.62),
                               (-35.55, -71.85), (-35.45, -72.10), (-35.38, -72.30), (-35.32, -72.43)])],
        'calle': [('1 Norte', [(-35.4245, -71.6900), (-35.4245, -71.6420)]), ('1 Sur', [(-35.4280, -71.6900), (-35.4280, -71.6420)]),
                  ('1 Poniente', [(-35.4150, -71.6690), (-35.4400, -71.6690)]), ('1 Oriente', [(-35.4150, -71.6650), (-35.4400, -71.6650)]),
                  ('Avenida San Miguel', [(-35.4330, -71.6650), (-35.4370, -71.6520), (-35.4420, -71.6403)]),
                  ('Avenida Lircay', [(-35.4080, -71.6700), (-35.4040, -71.6300)])],
    },
    OH: {
        CIUDAD: [('San Fernando', [(-34.5853, -70.9892)])],
        PUEBLO: [('Santa Cruz', [(-34.6386, -71.3653)]), ('Pichilemu', [(-34.3870, -72.0030)])],
        'primaria': [('Ruta 5 Sur', [(-34.20, -70.78), (-34.58, -71.02), (-34.70, -71.10)])],
    },
    MZ: {
        CIUDAD: [('Malargüe', [(-35.4755, -69.5843)])],
        ALDEA: [('Las Leñas', [(-35.1500, -70.0800)]), ('Bardas Blancas', [(-35.8700, -69.8000)]), ('El Sosneado', [(-35.0800, -69.5800)])],
        'primaria': [('Ruta Nacional 145', [(-35.98, -70.40), (-35.93, -70.10), (-35.87, -69.80)]),
                     ('Ruta Nacional 40', [(-35.08, -69.58), (-35.4755, -69.5843), (-35.87, -69.80), (-36.40, -69.70)])],
    },
}
# World layer: Chile and Argentina, sharing the Andes line (straight along XS[6] beside the zones).
ANDES = [(-22.80, -67.18), (-24.50, -68.30), (-27.00, -68.60), (-30.00, -69.90), (-33.00, -70.05), (-34.20, -70.40),
         (-36.50, -70.40), (-38.00, -71.00), (-41.00, -71.90), (-44.00, -71.70), (-46.00, -71.80), (-48.00, -72.50),
         (-50.00, -73.30), (-51.50, -72.30), (-52.00, -69.50), (-52.35, -68.40)]
COSTA_CHILE = [(-53.90, -71.50), (-52.50, -74.70), (-50.00, -75.40), (-46.00, -75.50), (-43.00, -74.30), (-41.50, -73.90),
               (-38.00, -73.50), (-36.60, -73.20), (-34.00, -72.90), (-30.00, -71.40), (-27.00, -70.90), (-23.60, -70.40),
               (-18.35, -70.37), (-17.50, -69.47)]
RESTO_ARGENTINA = [(-22.10, -65.00), (-22.00, -62.70), (-25.30, -57.70), (-27.40, -56.00), (-25.60, -54.60), (-27.10, -53.80),
                   (-30.20, -57.60), (-34.00, -58.40), (-35.00, -57.20), (-36.30, -56.70), (-38.00, -57.50), (-38.90, -62.00),
                   (-40.80, -62.20), (-41.00, -65.00), (-42.50, -63.60), (-45.00, -67.50), (-47.00, -65.80), (-50.00, -68.50)]
MUNDO = {
    'mundo_tierra': [('Chile', ANDES + COSTA_CHILE), ('Argentina', ANDES[::-1] + RESTO_ARGENTINA)],
    # Two-point pieces: the drawing closes every path, which would add a chord to one long line.
    'mundo_frontera': [('', [ANDES[i], ANDES[i + 1]]) for i in range(len(ANDES) - 1)],
    'mundo_pais': [('Chile', [(-27.0, -70.2)]), ('Argentina', [(-34.0, -65.0)])],
}
TIPOS = {'mundo_tierra': 1}  # 1 = polygon (CapasBase.TIPO_POLIGONO); 0 = line; 2 = point (read by no one)


def anillo(celdas):
    """Outer ring of a union of cells, counterclockwise, keeping every grid vertex on it."""
    aristas = set()
    for f, c in celdas:  # vertex = (column edge, row edge); CCW with north up: SW, SE, NE, NW
        sw, se, ne, nw = (c, f + 1), (c + 1, f + 1), (c + 1, f), (c, f)
        aristas |= {(sw, se), (se, ne), (ne, nw), (nw, sw)}
    libres = [(a, b) for a, b in aristas if (b, a) not in aristas]
    borde = dict(libres)
    assert len(borde) == len(libres), 'cells touching only at a corner'
    inicio = min(borde)
    puntos, v = [inicio], borde[inicio]
    while v != inicio:
        puntos.append(v)
        v = borde[v]
    return [[XS[c], YS[f]] for c, f in puntos + [inicio]]


def geojson(zona):
    feats = []
    for letra, (z, codigo, comuna, provincia, region) in DIVISIONES.items():
        if z != zona:
            continue
        celdas = [(f, c) for f, fila in enumerate(CELDAS) for c, l in enumerate(fila) if l == letra]
        props = {'codigo': codigo, 'comuna': comuna, 'provincia': provincia, 'region': region}
        feats.append(json.dumps({'type': 'Feature', 'properties': props,
                                 'geometry': {'type': 'Polygon', 'coordinates': [anillo(celdas)]}}, ensure_ascii=False))
    return '{"type": "FeatureCollection", "features": [\n' + ',\n'.join(feats) + '\n]}\n', len(feats)


def varint(n):
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def texto(s):
    b = s.encode('utf-8')
    return len(b).to_bytes(2, 'big') + b


def mapa(capas):
    """MAPA v1: header, layer count, then per layer name, type byte, elements (label, zigzag-delta points in degrees×1e5)."""
    out = bytearray(b'MAPA\x01') + varint(len(capas))
    for nombre, elementos in capas.items():
        out += texto(nombre) + bytes([TIPOS.get(nombre, 2 if nombre in (CIUDAD, PUEBLO, ALDEA, 'mundo_pais') else 0)])
        out += varint(len(elementos))
        for etiqueta, puntos in elementos:
            out += texto(etiqueta) + varint(len(puntos))
            plon = plat = 0
            for lat, lon in puntos:
                x, y = round(lon * 1e5), round(lat * 1e5)
                for d in (x - plon, y - plat):
                    out += varint(((d << 1) ^ (d >> 31)) & 0xFFFFFFFF)
                plon, plat = x, y
    return bytes(out)


def escribir(ruta, datos):
    os.makedirs(os.path.dirname(ruta), exist_ok=True)
    with open(ruta, 'wb') as f:
        f.write(datos.encode('utf-8') if isinstance(datos, str) else datos)


assets = os.path.join(RAIZ, 'src', 'main', 'assets')
escribir(os.path.join(assets, 'comunas.geojson'), geojson(MAULE)[0])
escribir(os.path.join(assets, 'mapa_base.bin'), mapa(MAPAS[MAULE]))
escribir(os.path.join(assets, 'mundo.bin'), mapa(MUNDO))
for codigo, nombre in ZONAS.items():
    carpeta = os.path.join(RAIZ, 'stubs', 'zonas', codigo)
    texto_geo, n = geojson(codigo)
    escribir(os.path.join(carpeta, 'comunas.geojson'), texto_geo)
    escribir(os.path.join(carpeta, 'mapa_base.bin'), mapa(MAPAS[codigo]))
    info = {'codigo': codigo, 'nombre': nombre, 'region': nombre, 'version': '1', 'comunas': n,
            'elementosMapa': sum(len(e) for e in MAPAS[codigo].values())}
    escribir(os.path.join(carpeta, 'info.json'), json.dumps(info, ensure_ascii=False) + '\n')

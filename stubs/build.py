#!/usr/bin/env python3
"""Builds the tree that stands in for the app's three servers (served by serve.py):

- https://celldb.example/apps/netz/ : celldb-index.json and one <mcc>.sqlite.gz per stubs/celldb/<mcc>.csv
- https://updates.example/apps/netz/: latest.json and the (dummy) APK it names
- https://speed.example/            : index.html for the HEAD ping, apps/netz/speedtest.bin (random bytes)

Usage: python3 stubs/build.py OUTDIR
"""
import csv
import gzip
import hashlib
import json
import os
import sqlite3
import sys
import zipfile
from pathlib import Path

HERE = Path(__file__).resolve().parent
GENERATED = "2026-01-15"
# Codes as in CellRadio.kt.
RADIO = {"GSM": 0, "UMTS": 1, "LTE": 2, "NR": 3}
APK_NAME = "Netz-v2.0.0.apk"
SPEED_BYTES = 4 * 1024 * 1024


def sha256(data):
    return hashlib.sha256(data).hexdigest()


def build_db(csv_path, db_path):
    db_path.unlink(missing_ok=True)
    with open(csv_path, newline="") as f:
        rows = [(int(r["mcc"]), int(r["mnc"]), int(r["area"]), int(r["cell"]), RADIO[r["radio"]],
                 float(r["lat"]), float(r["lon"]), int(r["range"])) for r in csv.DictReader(f)]
    con = sqlite3.connect(db_path)
    con.execute('CREATE TABLE cells(mcc INTEGER, mnc INTEGER, area INTEGER, cell INTEGER, radio INTEGER, '
                'lat REAL, lon REAL, "range" INTEGER)')
    con.execute("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)")
    con.executemany("INSERT INTO cells VALUES (?, ?, ?, ?, ?, ?, ?, ?)", rows)
    con.executemany("INSERT INTO meta VALUES (?, ?)", [("generated", GENERATED), ("cell_count", str(len(rows)))])
    con.commit()
    con.close()
    data = db_path.read_bytes()
    db_path.unlink()
    return data


def main(out):
    netz = Path(out) / "apps" / "netz"
    netz.mkdir(parents=True, exist_ok=True)

    countries = []
    for csv_path in sorted((HERE / "celldb").glob("*.csv")):
        mcc = int(csv_path.stem)
        db = build_db(csv_path, netz / f"{mcc}.sqlite")
        gz = gzip.compress(db, mtime=0)
        (netz / f"{mcc}.sqlite.gz").write_bytes(gz)
        countries.append({"mcc": mcc, "file": f"{mcc}.sqlite.gz", "sha256": sha256(gz), "sizeBytes": len(gz),
                          "sha256Sqlite": sha256(db), "sizeSqliteBytes": len(db)})
    (netz / "celldb-index.json").write_text(json.dumps({"version": 1, "countries": countries}, indent=2))

    with zipfile.ZipFile(netz / APK_NAME, "w") as apk:
        apk.writestr(zipfile.ZipInfo("AndroidManifest.xml", (2026, 1, 15, 0, 0, 0)), "stand-in, no Android content\n")
    apk = (netz / APK_NAME).read_bytes()
    latest = {
        "versionCode": 2,
        "versionName": "2.0.0",
        "apkUrl": f"https://updates.example/apps/netz/{APK_NAME}",
        "changelog": "Stand-in-Update für Tests.",
        "size": f"~{-(-len(apk) // 1024)} KB",
        "sha256": sha256(apk),
        "minSdk": 26,
    }
    (netz / "latest.json").write_text(json.dumps(latest, indent=2, ensure_ascii=False), encoding="utf-8")

    (netz / "speedtest.bin").write_bytes(os.urandom(SPEED_BYTES))
    (Path(out) / "index.html").write_text("<!doctype html><title>speed ping stand-in</title>\n")


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: build.py OUTDIR")
    main(sys.argv[1])

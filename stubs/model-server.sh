#!/usr/bin/env bash
# Stand-in for the model download server: serves the models folder that the build lays out with
# make_models.py (the tiny model under the Mistral file name, and embeddings/) on this machine,
# with Python's standard http.server, which sends each file's Content-Length.
# Usage: stubs/model-server.sh [port]   (default 8000)
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1 --directory "$(dirname "$0")/../target/models"

#!/bin/sh
# Starts the stand-in catalog/download server (CatalogServer.java, see its header).
# Usage: stubs/catalog-server/run.sh [folder] [port]   (defaults: the example folder, 8780)
dir=$(dirname "$0")
exec java "$dir/CatalogServer.java" "${1:-$dir/exemplo}" "${2:-8780}"

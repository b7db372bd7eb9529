#!/usr/bin/env bash
# Starts the plug-in in Equinox with Felix SCR and the Gogo console, the way Eclipse launches it.
# Build first (mvn verify, or mvn package -DskipTests). INTEGRATE_CODER_HOME holds the workspace, the
# secure storage and the file with its master password (made at the first start if missing).
set -euo pipefail
home=${INTEGRATE_CODER_HOME:-$HOME/.integrate-coder}
mkdir -p "$home"
[ -f "$home/secure-storage.password" ] || head -c 32 /dev/urandom | base64 > "$home/secure-storage.password"
cd "$(dirname "$0")/io.toro.coder.integrate.core/target/equinox"
exec java -jar plugins/org.eclipse.osgi.jar -configuration configuration -data "$home/workspace" \
    -eclipse.keyring "$home/secure-storage" -eclipse.password "$home/secure-storage.password" -console -consoleLog "$@"

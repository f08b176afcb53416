#!/usr/bin/env bash
# Builds the provider jar, fetches Keycloak 26.7.4, starts the Aura API stand-in (stubs/) and
# Keycloak in dev mode with the "aura" realm (realm/aura-realm.json). Ctrl-C stops both.
# Settings: KC_PORT (8080), AURA_PORT (8090), AURA_TOKEN (aura-dev-token); the admin user comes
# from KC_BOOTSTRAP_ADMIN_USERNAME and KC_BOOTSTRAP_ADMIN_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")"
: "${KC_BOOTSTRAP_ADMIN_USERNAME:?set KC_BOOTSTRAP_ADMIN_USERNAME}" "${KC_BOOTSTRAP_ADMIN_PASSWORD:?set KC_BOOTSTRAP_ADMIN_PASSWORD}"
export KC_BOOTSTRAP_ADMIN_USERNAME KC_BOOTSTRAP_ADMIN_PASSWORD
KC_PORT=${KC_PORT:-8080}
AURA_PORT=${AURA_PORT:-8090}
AURA_TOKEN=${AURA_TOKEN:-aura-dev-token}
KC_HOME=target/keycloak-26.7.4

mvn -B -q package -DskipTests
if [ ! -d "$KC_HOME" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
        -Dartifact=org.keycloak:keycloak-quarkus-dist:26.7.4:zip -DoutputDirectory=target
fi
cp target/aura-otp-authenticator-*.jar "$KC_HOME/providers/"
# A fresh dev database each start, so that the realm file is imported with the current settings.
rm -rf "$KC_HOME/data"
mkdir -p "$KC_HOME/data/import"
sed -e "s|@AURA_URL@|http://localhost:$AURA_PORT|" -e "s|@AURA_TOKEN@|$AURA_TOKEN|" realm/aura-realm.json > "$KC_HOME/data/import/aura-realm.json"

trap 'kill $(jobs -p) 2>/dev/null; wait' EXIT
java stubs/AuraServer.java "$AURA_PORT" "$AURA_TOKEN" stubs/otp-items.txt &
bash "$KC_HOME/bin/kc.sh" start-dev --http-port="$KC_PORT" --import-realm &
wait -n

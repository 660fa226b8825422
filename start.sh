#!/usr/bin/env bash
# Builds what is missing, then starts the app on Robolectric with the stand-in servers (README, "Start").
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.createActivityContexts=true -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/tls.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.example.aichatapp.ChatExampleKt

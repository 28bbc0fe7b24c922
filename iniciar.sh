#!/usr/bin/env bash
# Inicia o app como o usuário o usa: o servidor substituto de stubs/ e a MainActivity, a activity
# do launcher, no Robolectric (src/test/java/com/example/admpedidos/Inicio.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null
java -Dfile.encoding=UTF-8 -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/stubs/confianca.p12 -Djavax.net.ssl.trustStorePassword=admpedidos \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.example.admpedidos.Inicio

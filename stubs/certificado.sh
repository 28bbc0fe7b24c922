#!/usr/bin/env bash
# Gera com o keytool o certificado do servidor substituto (stubs/loja/ServidorLoja.java) para os cinco
# nomes do servidor e o trust store que o app usa para confiar nele. Nada disso é versionado.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
rm -f target/stubs/loja.p12 target/stubs/loja.cer target/stubs/confianca.p12
keytool -genkeypair -alias loja -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=servidor-pedidos.example" \
    -ext "SAN=dns:servidor-pedidos.example,dns:servidor.example,dns:pedidos.example,dns:api-servidor.example,dns:vendas.example" \
    -keystore target/stubs/loja.p12 -storetype PKCS12 -storepass admpedidos
keytool -exportcert -alias loja -keystore target/stubs/loja.p12 -storepass admpedidos -file target/stubs/loja.cer
keytool -importcert -noprompt -alias loja -file target/stubs/loja.cer \
    -keystore target/stubs/confianca.p12 -storetype PKCS12 -storepass admpedidos

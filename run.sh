#!/usr/bin/env bash
# Runs the host runner (stubs/host/HostRunner.java) on a plug-in class and a properties file,
# with the JVM options that route the cloud SDKs to the cloud stand-in (stubs/cloud).
# usage: ./run.sh <class> <properties file> [<cloud state folder>]   (extra JVM options: JAVA_OPTS)
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
exec java -Dcloud.stub.dir=stubs/cloud -Djdk.net.hosts.file=stubs/cloud/hosts \
  -Djavax.net.ssl.trustStore=stubs/cloud/trust.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -Daws.java.v1.disableDeprecationAnnouncement=true $JAVA_OPTS \
  -cp "target/classes:$(cat target/cp.txt)" host.HostRunner "$@"

#!/usr/bin/env bash
# Runs the test suite inside a new network namespace whose only interface is loopback, with a
# multicast route on it, so nothing a test sends (the replacement servers in stubs/, the Wi-Fi
# multicast stand-in and the SDK's group join) can leave this machine.
#
# Maven's downloads come first, outside the namespace: the build up to surefire with tests skipped,
# then by name the JUnit 4 provider that surefire resolves only when it runs tests. Inside, Maven
# runs offline.
#
# usage: tools/test.sh [maven arguments, e.g. -Dtest=SomeTest]   (root: unshare and ip)
set -euo pipefail
cd "$(dirname "$0")/.."

surefire=$(sed -n '/<artifactId>maven-surefire-plugin<\/artifactId>/{n;s/.*<version>\(.*\)<\/version>.*/\1/p;}' pom.xml)
mvn -B -q test -DskipTests "$@"
mvn -B -q dependency:get -Dartifact="org.apache.maven.surefire:surefire-junit4:${surefire:?surefire version not found in pom.xml}"

exec unshare --net bash -c '
  set -euo pipefail
  ip link set lo up
  ip link set lo multicast on
  ip route add 224.0.0.0/4 dev lo
  exec mvn -B -o test "$@"
' test.sh "$@"

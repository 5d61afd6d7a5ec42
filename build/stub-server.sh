# Sourced by build/test.sh and build/start.sh: starts the stub server on localhost and stops it at exit.
# A server that already answers on the port (and its trust store) is used as it is.
curl -sk -o /dev/null https://localhost:8443/ && return 0
mkdir -p target/stub-server
java stubs/server/StubServer.java > target/stub-server/server.log 2>&1 &
stub_pid=$!
trap 'kill $stub_pid 2>/dev/null || true' EXIT
for _ in $(seq 1 120); do
  grep -q "StubServer ready" target/stub-server/server.log && break
  kill -0 $stub_pid 2>/dev/null || { cat target/stub-server/server.log; exit 1; }
  sleep 0.5
done
grep -q "StubServer ready" target/stub-server/server.log || { cat target/stub-server/server.log; exit 1; }

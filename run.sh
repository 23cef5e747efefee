#!/usr/bin/env bash
# Starts the program against the stand-ins of stubs/ on this machine (see README "Start").
# Usage: ./run.sh [program arguments]      env: APPDATA (data folder, default target/run-appdata),
#        ACCOUNTS (accounts file for the stand-ins, default: the sample account ann / pw1),
#        STUB_ARGS (more options for stubs/serve.py, e.g. --release-build 5)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -o compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null 2>&1 ||
  mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
export APPDATA="${APPDATA:-$PWD/target/run-appdata}"; mkdir -p "$APPDATA"
if [ -z "${ACCOUNTS:-}" ]; then
  ACCOUNTS=target/sample-accounts.json
  echo '[{"username": "ann", "password": "pw1", "plan": "Premium", "screens": 1, "expires": "2027-06-30"}]' > "$ACCOUNTS"
fi
# libmpv: MpvLib wants a folder with libmpv-2.dll; JNA maps the name libmpv-2 to liblibmpv-2.so.
mpv=$(ls /usr/lib/*-linux-gnu/libmpv.so.2 | head -1); mkdir -p target/mpv
ln -sf "$mpv" target/mpv/libmpv-2.dll; ln -sf "$mpv" target/mpv/liblibmpv-2.so
# The stand-ins run as long as the program does; their settings line names the -D settings for this machine.
log=target/stubs.log; : > "$log"
python3 stubs/serve.py --accounts "$ACCOUNTS" --port "${STUB_PORT:-8701}" --state target/stubs-state ${STUB_ARGS:-} > "$log" 2>&1 &
stubs=$!; trap 'kill $stubs 2>/dev/null' EXIT
until grep -q '^ready' "$log"; do kill -0 $stubs 2>/dev/null || { cat "$log"; exit 1; }; sleep 0.2; done
settings=$(sed -n 's/^settings //p' "$log")
# shellcheck disable=SC2086
java -Dskiko.renderApi="${SKIKO_RENDER_API:-SOFTWARE}" -Dsp.vo="${SP_VO:-x11}" -Dmpv.dir="$PWD/target/mpv" $settings \
  -cp "target/classes:$(cat target/classpath.txt)" com.zalrizo.desktop.MainKt "$@"

#!/usr/bin/env bash
# Builds the native stand-ins into <outdir>:
#   libsstpclient.so  - stand-in for the SSTP engine (stubs/sstpclient.c)
#   libcertutils.so   - CertUtils natives on the system OpenSSL libcrypto (stubs/certutils.c)
#   libcrypto_cw.so / libssl_cw.so - symlinks to Debian's libcrypto.so.3 / libssl.so.3
# Usage: bash stubs/build.sh [outdir]      (default: target/native, relative to the project root)
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
out="${1:-$here/../target/native}"
mkdir -p "$out"
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "jni.h not found under JAVA_HOME=$JAVA_HOME" >&2; exit 1; }
CC="${CC:-gcc}"
CFLAGS=(-O2 -Wall -Wextra -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
"$CC" "${CFLAGS[@]}" -o "$out/libsstpclient.so" "$here/sstpclient.c" -lpthread
"$CC" "${CFLAGS[@]}" -o "$out/libcertutils.so" "$here/certutils.c" -lcrypto
# Locate the system OpenSSL runtime libraries (x86_64, aarch64, ... via the compiler's multiarch dirs).
find_lib() {
  local p; p="$("$CC" -print-file-name="$1")"
  if [ "$p" = "$1" ] || [ ! -e "$p" ]; then
    p="$(ldconfig -p 2>/dev/null | awk -v n="$1" '$1==n {print $NF; exit}')"
  fi
  [ -n "$p" ] && [ -e "$p" ] || { echo "cannot find $1 (install libssl-dev)" >&2; exit 1; }
  readlink -f "$p"
}
ln -sfn "$(find_lib libcrypto.so.3)" "$out/libcrypto_cw.so"
ln -sfn "$(find_lib libssl.so.3)" "$out/libssl_cw.so"
echo "built into $out:"; ls -l "$out"

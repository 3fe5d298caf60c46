#!/bin/bash
# Builds the libmtcnn stand-in (stubs/native/mtcnn.c) for this machine into target/native/;
# run with -Djava.library.path=target/native so MTCNN's System.loadLibrary("mtcnn") finds it.
set -e
cd "$(dirname "$0")/.."
JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libmtcnn.so stubs/native/mtcnn.c

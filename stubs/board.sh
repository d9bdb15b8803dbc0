#!/bin/bash
# Stand-in for an AVR board on a serial line, made with Debian's socat: a pseudo-terminal at PORT
# ($1) whose other end echoes back every byte it receives. It runs until it is killed.
exec socat pty,raw,echo=0,link="$1" EXEC:cat

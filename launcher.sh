#!/bin/sh
# The pom's executable for `mvn exec:exec`: starts java with the user's JVM options that the
# configuration dialog stored in ~/.talbeVik/jvm-options.properties, each key joined to its value
# ("-Xmx=1G" gives -Xmx1G), then the pom's arguments. With nothing stored it is plain java.
exec java $(sed -n 's/^\([^#!][^=]*\)=/\1/p' "$HOME/.talbeVik/jvm-options.properties" 2>/dev/null) "$@"

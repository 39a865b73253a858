#!/bin/sh
# Stands in for tuya-control.sh, the script that switches one outlet of a Tuya smart plug
# (a device that can't be had here); TuyaRebooter runs it as quavibex.tuya.reboot.script.
# Usage: tuya-control.sh CONFIG PLUG_ID OUTLET_ID true|false
# Instead of reaching the plug it records the switch as the line "PLUG_ID OUTLET_ID true|false"
# in the file CONFIG.switches.
[ $# -eq 4 ] || { echo "usage: $0 CONFIG PLUG_ID OUTLET_ID true|false" >&2; exit 2; }
case "$4" in true|false) ;; *) echo "outlet state must be true or false: $4" >&2; exit 2;; esac
echo "$2 $3 $4" >> "$1.switches" && echo "plug $2 outlet $3 switched to $4"

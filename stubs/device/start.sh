#!/usr/bin/env bash
# Заглушка прибора ГСП-01 для ГСП-Конфигуратора (не часть программы).
# Запуск:  bash stubs/device/start.sh [опции заглушки]      остановка - Ctrl+C или SIGTERM
# Создает пару псевдотерминалов socat: сторона программы - ссылка $GSP_PORT (по умолчанию
# /dev/ttyUSB90, jssc показывает ее в списке портов), сторона прибора - $GSP_DEVICE_LINK
# (по умолчанию /tmp/gsp-device-<имя порта>), и запускает на ней stubs/device/GspDevice.java.
# Опции передаются заглушке как есть, например:
#   bash stubs/device/start.sh --fw 0x04000321          # ПО 4.0.3.33 (с MQTT)
#   bash stubs/device/start.sh --net ok --level 3        # модем "в сети", сразу уровень доступа 3
#   GSP_PORT=/dev/ttyUSB91 bash stubs/device/start.sh    # свой экземпляр для тестов
# Опции: --fw <версия>, --fw-date ггггммдд, --net none|ok, --level 0..3, --delay мс, -v
# (описаны в начале GspDevice.java). Пароли уровней доступа: 1111, 2222, 3333.
# При выходе socat и заглушка останавливаются, ссылки удаляются.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
port="${GSP_PORT:-/dev/ttyUSB90}"
device="${GSP_DEVICE_LINK:-/tmp/gsp-device-$(basename "$port")}"

if [ -e "$port" ] && [ ! -L "$port" ]; then
    echo "$port существует и это не ссылка socat - выберите другой GSP_PORT" >&2
    exit 1
fi
command -v socat > /dev/null || { echo "нужен socat (apt-get install socat)" >&2; exit 1; }

socat_pid=""
device_pid=""
cleanup() {
    trap - EXIT INT TERM
    for pid in $device_pid $socat_pid; do      # сначала заглушка, потом socat
        kill "$pid" 2> /dev/null || true
        wait "$pid" 2> /dev/null || true
    done
    rm -f "$port" "$device"
}
trap cleanup EXIT
trap 'exit 0' INT TERM

socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$device" &
socat_pid=$!
for _ in $(seq 50); do
    [ -L "$port" ] && [ -L "$device" ] && break
    sleep 0.1
done
[ -L "$port" ] && [ -L "$device" ] || { echo "socat не создал $port / $device" >&2; exit 1; }
echo "Порт программы: $port, сторона прибора: $device"

java "$here/GspDevice.java" "$device" "$@" &
device_pid=$!
wait "$device_pid"

#!/usr/bin/env bash
# Заглушка сервера обновлений производителя для ГСП-Конфигуратора (не часть программы).
# Запуск:  bash stubs/update-server/start.sh [папка с файлами]
# Готовит рабочую папку /tmp/gsp-update-server/ (keystore.p12, server.crt, truststore.jks, hosts),
# печатает опции JVM для конфигуратора и работает до Ctrl+C (порты 80 и 443 - нужен root).
# Без аргумента отдает stubs/update-server/files/; если там нет *.gsb / *.gsb2, создает тестовые
# файлы заглушки (НЕ прошивки производителя, в git не попадают - см. .gitignore рядом).
# Папку, заданную аргументом, скрипт не меняет.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
server="$here/UpdateServer.java"

if [ $# -ge 1 ]; then
    folder="$1"
else
    folder="$here/files"
    today="$(date +%Y%m%d)"
    if ! compgen -G "$folder/*.gsb" > /dev/null; then
        java "$server" --make-firmware "$folder/gsp01-stub-4.0.3.33.gsb" 4.0.3.33 "$today"
    fi
    if ! compgen -G "$folder/*.gsb2" > /dev/null; then
        java "$server" --make-firmware "$folder/gsp01-stub-4.0.3.33.gsb2" 4.0.3.33 "$today"
    fi
fi

exec java "$server" "$folder"

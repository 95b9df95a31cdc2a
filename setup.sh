#!/usr/bin/env bash
# Installs from Debian's packages and starts what the service and its tests need: MariaDB with the
# schema and user of MySqlConnector, RabbitMQ run as root with TLS on 443 and the stand-in plugin
# from stubs/, the key store and trust store the code loads, the log folder, and JMS nodes 1 and 2
# (ActiveMQ on 61616 and 61617). Safe to run twice.
set -e
cd "$(dirname "$0")"
up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() { for i in $(seq 120); do up "$1" && return; sleep 1; done; echo "port $1 is not up"; return 1; }

export DEBIAN_FRONTEND=noninteractive
dpkg -s rabbitmq-server mariadb-server activemq erlang-dev curl > /dev/null 2>&1 ||
  { apt-get update -q && apt-get install -y -q rabbitmq-server mariadb-server activemq erlang-dev curl; }

up 3306 || service mariadb start
mysql -e "CREATE DATABASE IF NOT EXISTS haven; CREATE USER IF NOT EXISTS 'haven'@'localhost' IDENTIFIED BY 'haven';
  GRANT ALL ON haven.* TO 'haven'@'localhost';"
mysql haven < src/main/resources/schema.sql

H=/app01/haven/rabbitprojects/HAVENESBSERVICES
T=$H/truststore
mkdir -p $T $H/REQUEST/logs
if [ ! -f $T/rabbitmq.jks ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout $T/server.key -out $T/server.crt
  openssl pkcs12 -export -in $T/server.crt -inkey $T/server.key -out $T/rabbit-jms.p12 -passout 'pass:<KEYSTORE_PASSWORD>'
  keytool -importcert -noprompt -alias rabbitmq -file $T/server.crt -keystore $T/rabbitmq.jks -storepass changeit
fi

R=/usr/lib/rabbitmq/bin
P=/usr/lib/rabbitmq/lib/rabbitmq_server-3.10.8/plugins
E=/opt/pritebex/plugins/rabbit_delayed_stub-0.1.0/ebin
export HOME=/var/lib/rabbitmq RABBITMQ_PLUGINS_DIR=$P:/opt/pritebex/plugins
mkdir -p $E
cp stubs/rabbit_delayed_stub.app $E/
ERL_LIBS=$P erlc -o $E stubs/rabbit_delayed_stub.erl
cat > /etc/rabbitmq/rabbitmq.conf << CONF
listeners.ssl.default = 443
ssl_options.cacertfile = $T/server.crt
ssl_options.certfile = $T/server.crt
ssl_options.keyfile = $T/server.key
ssl_options.verify = verify_none
ssl_options.fail_if_no_peer_cert = false
CONF
if ! up 443; then
  service rabbitmq-server stop > /dev/null 2>&1 || true
  $R/rabbitmq-plugins enable --offline rabbitmq_management rabbit_delayed_stub
  nohup $R/rabbitmq-server > /var/log/rabbitmq/pritebex-start.log 2>&1 &
  wait_up 443
  wait_up 15672
fi
$R/rabbitmqctl add_user example_user '<RABBITMQ_PASSWORD>' 2> /dev/null || true
$R/rabbitmqctl set_user_tags example_user administrator
$R/rabbitmqctl set_permissions -p / example_user '.*' '.*' '.*'
for q in AcedsClientEnquiry_RequestQueue_RMQ ACEDSClient_LoggingReq_RMQ; do
  curl -sf -u 'example_user:<RABBITMQ_PASSWORD>' -X PUT -H 'content-type: application/json' \
    -d '{"durable":true}' http://localhost:15672/api/queues/%2F/$q
done

for p in 61616 61617; do
  up $p || { nohup java -Dactivemq.home=/usr/share/activemq -jar /usr/share/activemq/bin/activemq.jar start \
    "broker:(tcp://localhost:$p)?persistent=false&useJmx=false" > /var/log/activemq-$p.log 2>&1 & }
done
wait_up 61616
wait_up 61617
echo "setup done"

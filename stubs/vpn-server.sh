#!/bin/bash
# Stand-in for the vendor's VPN server: a real OpenVPN server (Debian's openvpn)
# on 127.0.0.1 that accepts the accounts the web service stand-in registers.
# Its tunnel is never configured, so no traffic goes anywhere but 127.0.0.1.
#
# Usage: bash stubs/vpn-server.sh PORT FOLDER ACCOUNTS
#   PORT      TCP port on 127.0.0.1
#   FOLDER    working folder: keys, certificates and the client template
#             FOLDER/drarania.ovpn.template (copy it to ~/.drarania)
#   ACCOUNTS  file of 'email password' lines (WebService.java writes FOLDER/accounts)
set -e
port=$1
dir=$(realpath -m "$2")
accounts=$(realpath -m "$3")
mkdir -p "$dir"
cd "$dir"
if [ ! -f server.crt ]; then
  openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 3650 \
    -subj /CN=drarania-ca -keyout ca.key -out ca.crt 2>/dev/null
  openssl req -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes \
    -subj /CN=drarania-server -keyout server.key -out server.csr 2>/dev/null
  printf 'basicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyAgreement\nextendedKeyUsage=serverAuth\n' > server.ext
  openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 \
    -extfile server.ext -out server.crt 2>/dev/null
fi

cat > drarania.ovpn.template <<TEMPLATE
client
dev tun
proto tcp-client
remote 127.0.0.1 $port
nobind
auth-user-pass
ifconfig-noexec
route-noexec
<ca>
$(cat ca.crt)
</ca>
TEMPLATE

# OpenVPN hands the user name and password over in a file: line 1 and line 2
cat > verify.sh <<VERIFY
#!/bin/sh
user=\$(sed -n 1p "\$1")
password=\$(sed -n 2p "\$1")
touch "$accounts"
grep -qxF "\$user \$password" "$accounts"
VERIFY
chmod +x verify.sh

exec openvpn --local 127.0.0.1 --port "$port" --proto tcp-server --dev tun \
  --server 10.213.0.0 255.255.255.0 --topology subnet --ifconfig-noexec --route-noexec \
  --ca ca.crt --cert server.crt --key server.key --dh none \
  --verify-client-cert none --username-as-common-name \
  --script-security 2 --auth-user-pass-verify "$dir/verify.sh" via-file \
  --tmp-dir "$dir" --verb 3

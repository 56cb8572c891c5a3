# Stand-in for the photo server, which is not here: a small working replacement of the three
# calls the uploader makes (login with album list, photo exists, photo upload), for tests and tries.
# Start: python3 stubs/photo_server.py PORT ACCOUNTS_FILE STORE_FOLDER (listens on 127.0.0.1).
import hashlib, json, os, sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def account(fields):
	for a in ACCOUNTS:
		if a["email"] == fields.get("email") and a["pass"] == fields.get("pass"):
			return a


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
			body = b""
			while True:
				size = int(self.rfile.readline().split(b";")[0], 16)
				body += self.rfile.read(size)
				self.rfile.readline()
				if size == 0:
					break
		else:
			body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
		form = BytesParser(policy=HTTP).parsebytes(
			b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
		fields, file = {}, None
		for part in form.iter_parts():
			value = part.get_payload(decode=True)
			if part.get_filename() is None:
				fields[part.get_param("name", header="content-disposition")] = value.decode()
			else:
				file = value
		aid = fields.get("aid", "").strip()
		folder = os.path.join(STORE, os.path.basename(aid))
		photo = os.path.join(folder, os.path.basename(fields.get("md5", "")))
		user = account(fields)
		if self.path == "/api/getuseralbumlist":
			answer = "||".join("##".join((b["id"], b["title"], b["type"], b["client"]))
				for b in user["albums"]) if user else "-1"
		elif self.path == "/exists_photo_db":
			answer = "1" if os.path.isfile(photo) else "0"
		elif self.path == "/upload_photography_app":
			answer = "errore"
			if user and aid in [b["id"] for b in user["albums"]] and file is not None \
					and hashlib.md5(file).hexdigest() == fields["md5"]:
				os.makedirs(folder, exist_ok=True)
				with open(photo, "wb") as f:
					f.write(file)
				with open(photo + ".txt", "w") as f:
					f.write("".join("%s=%s\n" % (k, fields.get(k)) for k in ("data", "subject", "usewatermark")))
				answer = "ok"
		else:
			self.send_error(404)
			return
		data = (" " + answer).encode()
		self.send_response(200)
		self.send_header("Content-Type", "text/plain; charset=utf-8")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


if __name__ == "__main__":
	port, accounts, STORE = int(sys.argv[1]), sys.argv[2], sys.argv[3]
	with open(accounts) as f:
		ACCOUNTS = json.load(f)
	ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

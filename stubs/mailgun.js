// Stand-in for Mailgun's HTTP API, which can't be had here. It takes POST <apiUrl>/<domain>/messages as
// net.sargue:mailgun sends it (form fields from, to, subject, text; basic auth api:<key>), keeps each message as
// a JSON line in stubs/mailbox.jsonl (or $MAILBOX), and answers 200 with the message's id, as Mailgun does.
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.env.PORT || 1338);
const mailbox = process.env.MAILBOX || path.join(__dirname, 'mailbox.jsonl');
let count = 0;

http.createServer((req, res) => {
  const domain = req.method === 'POST' && (req.url.match(/\/([^/]+)\/messages$/) || [])[1];
  const auth = Buffer.from((req.headers.authorization || '').replace(/^Basic /, ''), 'base64').toString();
  const reply = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  if (!domain) return reply(404, { message: 'Not found' });
  if (!auth.startsWith('api:')) return reply(401, { message: 'Forbidden' });
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => (body += chunk));
  req.on('end', () => {
    const form = new URLSearchParams(body);
    const id = `<${Date.now()}.${++count}@${domain}>`;
    const mail = { id, from: form.get('from'), to: form.getAll('to'), subject: form.get('subject'), text: form.get('text') };
    fs.appendFileSync(mailbox, JSON.stringify(mail) + '\n');
    reply(200, { id, message: 'Queued. Thank you.' });
  });
}).listen(port, '127.0.0.1');

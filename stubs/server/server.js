// Stand-in of the taxi company's server for the passenger app (the real one can't be had): the REST calls of
// ServerQuery and the socket.io push of SNotificationManager, over in-memory data seeded from seed.json.
// Start: node server.js (port from PORT, default 8642, the app's server_url setting).
const http = require('http');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const seed = () => JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
let db = seed();
const routes = [];

class HttpError extends Error {
  constructor(status, message, appCode = 0, records = {}) {
    super(message);
    Object.assign(this, { status, appCode, records });
  }
}

function route(method, pattern, handler) {
  const keys = [];
  const regex = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, key) => { keys.push(key); return '([^/]+)'; }) + '$');
  routes.push({ method, regex, keys, handler });
}

function findClient(id) {
  const client = db.clients.find(c => c.id_client === Number(id));
  if (!client) throw new HttpError(404, 'Client not found');
  return client;
}

// a client as the app sees it: no password
function publicClient(client) {
  const { password, ...rest } = client;
  return rest;
}

// the tests start each case from the seed
route('POST', '/test/reset', () => { db = seed(); return {}; });

route('GET', '/settings', () => db.settings);

route('POST', '/client/login', (body) => {
  let client;
  if (body.type === 'account') {
    const account = db.accounts.find(a => a.id_account === body.id_account);
    if (body.id_account != null && !account) throw new HttpError(404, 'Account not found');
    client = db.clients.find(c => c.email === body.email);
    if (!client) {
      client = { id_client: Math.max(0, ...db.clients.map(c => c.id_client)) + 1, email: body.email, password: null,
        name: body.name, mobile_number: body.mobile_number, id_account: body.id_account ?? null,
        auto_email: 0, disable_notifications: 0, confirmed: 0, wallet: 0, referral_code: null };
      db.clients.push(client);
    } else if (client.id_account !== (body.id_account ?? null)) {
      throw new HttpError(403, 'This e-mail belongs to another account');
    }
  } else {
    client = db.clients.find(c => c.email === body.email);
    if (!client || client.password !== body.password) throw new HttpError(401, 'Wrong e-mail or password');
  }
  return { client: publicClient(client), notice: db.notice };
});

route('GET', '/client/:id', (body, params) => publicClient(findClient(params.id)));

route('GET', '/account/:id', (body, params) => {
  const account = db.accounts.find(a => a.id_account === Number(params.id));
  if (!account) throw new HttpError(404, 'Account not found');
  return account;
});

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const pathname = url.pathname.replace(/\/+$/, '') || '/';
    let status = 200;
    let result;
    try {
      const body = raw ? JSON.parse(raw) : {};
      const match = routes.map(r => ({ r, m: r.method === req.method && pathname.match(r.regex) })).find(x => x.m);
      if (!match) throw new HttpError(404, `No such endpoint: ${req.method} ${pathname}`);
      const params = Object.fromEntries(match.r.keys.map((key, i) => [key, decodeURIComponent(match.m[i + 1])]));
      result = match.r.handler(body, params, Object.fromEntries(url.searchParams));
    } catch (e) {
      status = e.status || 400;
      result = { message: e.message, app_code: e.appCode || 0, records: e.records || {} };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(result ?? {}));
  });
});

const io = new Server(server);
server.listen(Number(process.env.PORT || 8642), '127.0.0.1', () => {
  console.log(`company server stub on 127.0.0.1:${server.address().port}`);
});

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
route('POST', '/test/reset', () => { db = seed(); io.emit('nearby_drivers', nearbyDrivers()); return {}; });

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
  return { client: publicClient(client), notice: db.notice, travel_services: db.travel_services,
    credit_cards: clientCards(client.id_client),
    favorite_addresses: db.favorite_addresses.filter(f => f.id_client === client.id_client) };
});

route('GET', '/client/:id', (body, params) => publicClient(findClient(params.id)));

route('GET', '/account/:id', (body, params) => {
  const account = db.accounts.find(a => a.id_account === Number(params.id));
  if (!account) throw new HttpError(404, 'Account not found');
  return account;
});

// ---- bookings: stored as the app's Booking_Obj (Booking, Payment, BookingCharge, Overwrite, RouteCheckpoints)
const PAGE_SIZE = 5;
const statusGroups = { allocated: ['Allocated', 'Confirmed', 'DOW', 'DAP', 'POB'], unallocated: ['Unallocated'],
  done: ['Done', 'Cancelled'] };
// the push the app gets when the dispatcher moves a booking to a status
const templates = { Unallocated: 'ScreenDecline', Allocated: 'ScreenConfirm', Confirmed: 'ScreenConfirm', DOW: 'ScreenDOW',
  DAP: 'ScreenDAP', POB: 'ScreenPOB', Done: 'ScreenDone', Cancelled: 'SMSCancelled' };

function findBooking(id) {
  const booking = db.bookings.find(b => b.Booking.id_booking === Number(id));
  if (!booking) throw new HttpError(404, `Booking ${id} not found`);
  return booking;
}

function km(a, b) {
  const rad = Math.PI / 180;
  const h = Math.sin((b.lat - a.lat) * rad / 2) ** 2
    + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin((b.lng - a.lng) * rad / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(h));
}

// the service's base fare and rate per km over the route, the chosen custom charges and the tip; 30 km/h
function price(booking) {
  const service = db.travel_services.find(s => s.id_service === booking.Booking.id_service);
  if (!service) throw new HttpError(400, 'Unknown travel service');
  const route = booking.RouteCheckpoints || [];
  if (!route.length) throw new HttpError(400, 'The booking has no pickup');
  const distance = route.slice(1).reduce((sum, point, i) => sum + km(route[i], point), 0);
  const charges = Object.entries(booking.Overwrite || {}).filter(([, c]) => c && c.overwrite === 1)
    .reduce((sum, [key]) => sum + (db.settings.CSCustomCharges[key]?.value || 0), 0);
  const tip = booking.BookingCharge?.driver_tip || 0;
  // the booking's voucher, while it exists and is unexpired (yyyy-MM-dd, null never expires), takes its value or share off
  const today = new Date().toISOString().slice(0, 10);
  const voucher = db.vouchers.find(v => v.id_voucher === booking.Booking.id_voucher && !(v.expiry_date < today));
  const fare = service.base_fare + distance * service.price_per_km + charges + tip;
  const total = Math.max(0, fare - (!voucher ? 0 : voucher.type === 'percent' ? fare * voucher.value / 100 : voucher.value));
  Object.assign(booking.Booking, { pickup_address: route[0].address,
    dropoff_address: route.length > 1 ? route[route.length - 1].address : null });
  if (service.transport_type !== 'rental') booking.Booking.duration = Math.round(distance / 30 * 3600);
  booking.BookingCharge = { ...booking.BookingCharge, total_journey: Math.round(total * 100) / 100, driver_tip: tip };
  return booking;
}

const publicDriver = ({ available, ...driver }) => driver;
const nearbyDrivers = () => db.drivers.filter(d => d.available).map(publicDriver);

route('POST', '/booking/price', (body) => {
  const bookings = body.bookings.map(price);
  return { bookings, total_price: bookings.reduce((sum, b) => sum + b.BookingCharge.total_journey, 0) };
});

route('POST', '/booking', (body) => {
  findClient(body.id_client);
  const bookings = body.bookings.map(price).map(b => {
    Object.assign(b.Booking, { id_booking: Math.max(0, ...db.bookings.map(x => x.Booking.id_booking)) + 1,
      id_client: body.id_client, status: 'Unallocated', id_driver_to_car: null, created_at: Date.now() });
    b.Payment = { payment_status: 'Unpaid', order_id: null };
    db.bookings.push(b);
    return b;
  });
  return { bookings };
});

route('POST', '/booking/cancel', (body) => {
  const bookings = body.id_bookings.map(findBooking);
  const refused = bookings.find(b => !db.settings.CSBookingCancelStatuses.includes(b.Booking.status));
  if (refused) throw new HttpError(400, `Booking ${refused.Booking.id_booking} can not be cancelled now`);
  bookings.forEach(b => moveBooking(b, 'Cancelled'));
  return {};
});

route('GET', '/booking/:id', (body, params) => findBooking(params.id));

// the payment update of PaymentManager.updateBookingsPayment
route('PUT', '/booking/:id', (body, params) => {
  const booking = findBooking(params.id);
  Object.assign(booking.Payment, body.Payment);
  booking.Booking.payment_method = body.Booking.payment_method;
  Object.assign(booking.BookingCharge, body.BookingCharge);
  return booking;
});

const clientBookings = (id) => db.bookings.filter(b => b.Booking.id_client === findClient(id).id_client)
  .sort((a, b) => b.Booking.id_booking - a.Booking.id_booking);

// the bookings made within from..to (ms)
route('GET', '/client/:id/bookings', (body, params, query) => clientBookings(params.id)
  .filter(b => b.Booking.created_at >= Number(query.from) && b.Booking.created_at <= Number(query.to)));

route('GET', '/client/:id/bookings/:group', (body, params, query) => {
  const statuses = statusGroups[params.group];
  if (!statuses) throw new HttpError(404, `No such booking list: ${params.group}`);
  const bookings = clientBookings(params.id).filter(b => statuses.includes(b.Booking.status));
  const page = Number(query.page || 1);
  return { bookings: bookings.slice((page - 1) * PAGE_SIZE, page * PAGE_SIZE), page,
    max_pages: Math.max(1, Math.ceil(bookings.length / PAGE_SIZE)) };
});

route('GET', '/driver/:id', (body, params) => {
  const driver = db.drivers.find(d => d.id_driver_to_car === Number(params.id));
  if (!driver) throw new HttpError(404, 'Driver not found');
  return publicDriver(driver);
});

route('GET', '/ad_rule/:id_service', (body, params) => {
  const rule = db.ad_rules.find(r => r.id_service === Number(params.id_service));
  if (!rule) throw new HttpError(404, 'No automatic dispatch for this service');
  return rule;
});

// a booking's new status: a driver is assigned while it runs and freed when it ends
function moveBooking(booking, status, idDriver) {
  const current = db.drivers.find(d => d.id_driver_to_car === booking.Booking.id_driver_to_car);
  if (statusGroups.allocated.includes(status) && !current) {
    const driver = db.drivers.find(d => d.available && (idDriver == null || d.id_driver_to_car === idDriver));
    if (!driver) throw new HttpError(409, 'No driver available');
    driver.available = false;
    booking.Booking.id_driver_to_car = driver.id_driver_to_car;
  } else if (!statusGroups.allocated.includes(status) && current) {
    current.available = true;
    if (status === 'Unallocated') booking.Booking.id_driver_to_car = null;
  }
  booking.Booking.status = status;
  io.emit('nearby_drivers', nearbyDrivers());
}

// the dispatcher's stand-in: {status, id_driver_to_car (optional)} moves the booking and pushes its notification
route('POST', '/dispatcher/booking/:id', (body, params) => {
  const booking = findBooking(params.id);
  if (!templates[body.status]) throw new HttpError(400, `Unknown status ${body.status}`);
  moveBooking(booking, body.status, body.id_driver_to_car);
  io.to(`client:${booking.Booking.id_client}`).emit('notification', { template_name: templates[body.status],
    id_booking: booking.Booking.id_booking, id_driver_to_car: booking.Booking.id_driver_to_car, status: body.status });
  return booking;
});

// ---- payments: the gateways are billing services, so every charge is declined unless a test's own call
// (POST /test/approve_payments) has set approval; /test/reset sets it back
const charge = (amount) => {
  if (!(amount > 0)) throw new HttpError(400, 'Invalid amount');
  if (!db.approvePayments) throw new HttpError(402, 'Transaction declined');
  return 'T' + Date.now() + Math.floor(Math.random() * 1000);
};

route('POST', '/test/approve_payments', () => { db.approvePayments = true; return {}; });

route('GET', '/payment/braintree/token', () => ({ token: 'sandbox_' + Date.now().toString(36) }));

route('POST', '/payment/braintree/nonce', (body) => {
  if (!body.paymentMethodNonce) throw new HttpError(400, 'Missing payment nonce');
  return { transactionId: charge(body.amount) };
});

route('POST', '/payment/instapago', (body) => {
  if (!body.card_number || !body.card_holder || !body.card_holder_id) throw new HttpError(400, 'Invalid card');
  const transactionId = charge(body.amount);
  return { transactionId, message: 'Payment approved',
    voucher: `&lt;table&gt;&lt;tr&gt;&lt;td&gt;${body.description}&lt;/td&gt;&lt;td&gt;${body.amount}&lt;/td&gt;&lt;/tr&gt;&lt;/table&gt;` };
});

route('POST', '/payment/mytmoney', (body) => ({ transactionId: charge(body.amount) }));

// ---- PayHost stand-in (PayGate's card gateway, a billing service, is not rebuilt): PayHostTransaction posts its SOAP
// SinglePaymentRequest here (the app's payhost_url); a valid card always needs 3-D Secure, whose page sends the browser
// on to the request's ReturnUrl with TRANSACTION_STATUS 1 (approved) after POST /test/approve_payments, else 2 (declined)
const payHostReturnUrls = new Map();
const soapValue = (xml, tag) => (xml.match(new RegExp(`<ns1:${tag}>([^<]*)<`)) || [])[1];
const payHost = {
  '/payhost/process.trans': (raw, req, res) => {
    const error = !soapValue(raw, 'CardNumber') ? 'Invalid card number'
      : !(Number(soapValue(raw, 'Amount')) > 0) ? 'Invalid amount' : null;
    const id = require('crypto').randomUUID();
    if (!error) payHostReturnUrls.set(id, soapValue(raw, 'ReturnUrl'));
    res.writeHead(200, { 'Content-Type': 'text/xml' });
    res.end('<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"><SOAP-ENV:Body>'
      + '<ns2:SinglePaymentResponse xmlns:ns2="http://www.paygate.co.za/PayHOST"><ns2:CardPaymentResponse><ns2:Status>'
      + (error ? `<ns2:StatusName>Error</ns2:StatusName><ns2:ResultDescription>${error}</ns2:ResultDescription></ns2:Status>`
        : '<ns2:StatusName>ThreeDSecureRedirectRequired</ns2:StatusName></ns2:Status><ns2:Redirect>'
        + `<ns2:RedirectUrl>http://${req.headers.host}/payhost/3ds</ns2:RedirectUrl><ns2:UrlParams><ns2:key>PAY_REQUEST_ID</ns2:key>`
        + `<ns2:value>${id}</ns2:value></ns2:UrlParams></ns2:Redirect>`)
      + '</ns2:CardPaymentResponse></ns2:SinglePaymentResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>');
  },
  // the 3-D Secure page, posted by the app's WebView with the UrlParams
  '/payhost/3ds': (raw, req, res) => {
    const id = new URLSearchParams(raw).get('PAY_REQUEST_ID');
    const returnUrl = payHostReturnUrls.get(id);
    if (!returnUrl) return res.writeHead(404).end('Unknown payment request');
    payHostReturnUrls.delete(id);
    res.writeHead(302, { Location: `${returnUrl}?TRANSACTION_STATUS=${db.approvePayments ? 1 : 2}&PAY_REQUEST_ID=${id}` }).end();
  },
};

// ---- settings, referral: the e-mails the server sends from its templates (the client update is the profile's)

const emailTemplates = ['EmailReferralInvite', 'new_booking_payment_success', 'new_booking_payment_failed'];

// to: one address or {address: label}; the e-mail is recorded, not sent
route('POST', '/notification/send_email_template', (body) => {
  if (!emailTemplates.includes(body.template_name)) throw new HttpError(400, `Unknown e-mail template ${body.template_name}`);
  const to = typeof body.to === 'string' ? [body.to] : Object.keys(body.to || {});
  db.emails.push({ template_name: body.template_name, id: body.id_object ?? body.id, to });
  return {};
});

route('GET', '/test/emails', () => db.emails);

// ---- credit cards: one active card per client at a time; each change answers with all of the client's cards
const clientCards = (id) => db.credit_cards.filter(c => c.id_client === findClient(id).id_client);

function findCard(params) {
  const card = clientCards(params.id).find(c => c.id_card === Number(params.id_card));
  if (!card) throw new HttpError(404, 'Credit card not found');
  return card;
}

function activateCard(card) {
  clientCards(card.id_client).forEach(c => { c.active = c === card ? 1 : 0; });
}

// a new card becomes the active one
route('POST', '/client/:id/cards', (body, params) => {
  if (!/^[0-9]{13,19}$/.test(body.card_number || '')) throw new HttpError(400, 'Invalid credit card');
  const card = { ...body, id_card: Math.max(0, ...db.credit_cards.map(c => c.id_card)) + 1,
    id_client: findClient(params.id).id_client };
  db.credit_cards.push(card);
  activateCard(card);
  return { card, cards: clientCards(params.id) };
});

route('DELETE', '/client/:id/cards/:id_card', (body, params) => {
  db.credit_cards.splice(db.credit_cards.indexOf(findCard(params)), 1);
  return { cards: clientCards(params.id) };
});

route('PUT', '/client/:id/cards/:id_card/active', (body, params) => {
  activateCard(findCard(params));
  return { cards: clientCards(params.id) };
});

// ---- profile: client update (shared with the settings), account confirmation, favourite addresses
// merges the posted fields; a null password keeps the old one; id, wallet and confirmation are the server's
route('PUT', '/client/:id', (body, params) => {
  const client = findClient(params.id);
  const { id_client, wallet, confirmed, password, ...fields } = body;
  Object.assign(client, fields, password ? { password } : {});
  return publicClient(client);
});

// records the confirmation sent by the channels asked for and enabled in the settings
route('POST', '/client/:id/confirm', (body, params) => {
  const client = findClient(params.id);
  if (client.confirmed) throw new HttpError(400, 'The account is already confirmed');
  const channels = [body.sms && db.settings.CSEnableSMSConfirmation && 'sms',
    body.email && db.settings.CSEnableEmailConfirmation && 'email'].filter(Boolean);
  if (!channels.length) throw new HttpError(400, 'Account confirmation is not enabled');
  db.confirmations = [...(db.confirmations || []), { id_client: client.id_client, channels }];
  return { channels };
});

function findFavorite(params) {
  const favorite = db.favorite_addresses.find(f => f.id_favorite_address === Number(params.id_favorite)
    && f.id_client === findClient(params.id).id_client);
  if (!favorite) throw new HttpError(404, 'Favorite address not found');
  return favorite;
}

route('POST', '/client/:id/favorites', (body, params) => {
  if (!body.address || !body.alias) throw new HttpError(400, 'Address and alias are required');
  const favorite = { id_favorite_address: Math.max(0, ...db.favorite_addresses.map(f => f.id_favorite_address)) + 1,
    id_client: findClient(params.id).id_client, address: body.address, alias: body.alias, lat: body.lat, lng: body.lng };
  db.favorite_addresses.push(favorite);
  return favorite;
});

route('PUT', '/client/:id/favorites/:id_favorite', (body, params) => {
  if (!body.alias) throw new HttpError(400, 'The alias is required');
  return Object.assign(findFavorite(params), { alias: body.alias });
});

route('DELETE', '/client/:id/favorites/:id_favorite', (body, params) => {
  const favorite = findFavorite(params);
  db.favorite_addresses = db.favorite_addresses.filter(f => f !== favorite);
  return {};
});

// ---- vouchers and wallet: voucher codes, loyalty points to vouchers, the wallet balance, its movements, top-up
function findVoucher(body, params) {
  const voucher = db.vouchers.find(v => v.code.toLowerCase() === (params.code || '').toLowerCase());
  if (!voucher) throw new HttpError(404, 'Unknown voucher code');
  return voucher;
}
route('GET', '/voucher/:code', findVoucher);
route('GET', '/voucher', findVoucher); // an empty code

route('GET', '/client/:id/loyalty', (body, params) => {
  const { points, ...rule } = db.loyalty;
  return { points: points[findClient(params.id).id_client] || 0, ...rule };
});

// points_per_voucher points become a new voucher of voucher_value, valid for a year
route('POST', '/client/:id/loyalty/voucher', (body, params) => {
  const id = findClient(params.id).id_client;
  const { points, points_per_voucher, voucher_value } = db.loyalty;
  if ((points[id] || 0) < points_per_voucher) throw new HttpError(400, 'Not enough reward points');
  points[id] -= points_per_voucher;
  const idVoucher = Math.max(0, ...db.vouchers.map(v => v.id_voucher)) + 1;
  const expiry = new Date(Date.now() + 365 * 86400000).toISOString().slice(0, 10);
  const voucher = { id_voucher: idVoucher, code: `REWARD${idVoucher}`, type: 'value', value: voucher_value, expiry_date: expiry };
  db.vouchers.push(voucher);
  return voucher;
});

route('GET', '/client/:id/balance', (body, params) => ({ balance: findClient(params.id).wallet }));

route('GET', '/client/:id/balance/movements', (body, params) => {
  const id = findClient(params.id).id_client;
  return db.balance_movements.filter(m => m.id_client === id).reverse();
});

// the card charge is the payment stand-in: declined unless a test approved payments (see charge)
route('POST', '/client/:id/balance/topup', (body, params) => {
  const client = findClient(params.id);
  charge(body.amount);
  client.wallet += body.amount;
  db.balance_movements.push({ id_client: client.id_client, date: new Date().toISOString().slice(0, 10),
    description: 'Top up', amount: body.amount, balance: client.wallet });
  return { balance: client.wallet };
});


// ---- booking history: the driver's rating of a finished booking, the passenger ready at the pickup
route('POST', '/booking/:id/rating', (body, params) => {
  const booking = findBooking(params.id);
  if (booking.Booking.status !== 'Done' || booking.Booking.id_driver_to_car == null) {
    throw new HttpError(400, 'Only a finished booking with a driver can be rated');
  }
  if (!(body.rating >= 1 && body.rating <= 5)) throw new HttpError(400, 'The rating is 1 to 5 stars');
  booking.Booking.rating = body.rating;
  return booking;
});

route('POST', '/booking/:id/ready_for_pickup', (body, params) => {
  const booking = findBooking(params.id);
  if (!['Allocated', 'DOW', 'DAP'].includes(booking.Booking.status)) {
    throw new HttpError(400, 'No driver is on the way for this booking');
  }
  booking.Booking.ready_for_pickup = 1;
  return booking;
});

// ---- chat: the client's messages reach the booking's driver over the socket ('chat_message'); the driver's
// stand-in reads them (GET) and answers (POST {message, intent_type}: 18 a message, 17 asks the pickup ETA).
// A driver's id_user is its id_driver_to_car here.
const chatOf = (id) => { db.chats = db.chats || {}; return (db.chats[id] = db.chats[id] || []); };

function clientChat(socket, m) {
  const booking = db.bookings.find(b => b.Booking.id_booking === m.id_booking
    && b.Booking.id_client === Number(socket.handshake.auth.id_client));
  if (booking && m.message) chatOf(m.id_booking).push({ ...m, from_client: true });
}

route('GET', '/dispatcher/chat/:id', (body, params) => chatOf(findBooking(params.id).Booking.id_booking));

route('POST', '/dispatcher/chat/:id', (body, params) => {
  const booking = findBooking(params.id);
  const message = { id_booking: booking.Booking.id_booking, id_user: booking.Booking.id_driver_to_car,
    message: body.message, from_client: false };
  chatOf(message.id_booking).push(message);
  io.to(`client:${booking.Booking.id_client}`).emit('chat_message', { ...message, intent_type: body.intent_type || 18 });
  return message;
});

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const pathname = url.pathname.replace(/\/+$/, '') || '/';
    if (payHost[pathname]) return payHost[pathname](raw, req, res);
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
// the app connects as its signed-in client (auth.id_client) and gets the free drivers around
io.on('connection', (socket) => {
  socket.join(`client:${socket.handshake.auth.id_client}`);
  socket.emit('nearby_drivers', nearbyDrivers());
  socket.on('chat_message', (m) => clientChat(socket, m));
});
server.listen(Number(process.env.PORT || 8642), '127.0.0.1', () => {
  console.log(`company server stub on 127.0.0.1:${server.address().port}`);
});

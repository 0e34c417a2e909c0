// The hook script in a stand-in window: the browser's XMLHttpRequest and the app's bridge are fakes.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/infosec_ajaxhook.min.js'), 'utf8');

function loadWindow() {
    const posts = [];
    const natives = [];
    class BrowserXHR {
        constructor() {
            this.listeners = {};
            this.headers = {};
            natives.push(this);
        }
        open(method, url, async) { Object.assign(this, {method, url, async}); }
        setRequestHeader(name, value) { this.headers[name] = value; }
        addEventListener(type, listener) { (this.listeners[type] = this.listeners[type] || []).push(listener); }
        send(body) { this.sent = body; }
        getResponseHeader(name) { return name === 'x-native' ? 'yes' : null; }
    }
    const window = {XMLHttpRequest: BrowserXHR, NetworkEngine: {infosec_httpPost: (json) => posts.push(JSON.parse(json))}};
    window.window = window;
    vm.runInNewContext(script, window);
    return {window, posts, natives};
}

test('a request goes out through infosec_httpPost and completes from responseJS', () => {
    const {window, posts, natives} = loadWindow();
    const xhr = new window.XMLHttpRequest();
    const states = [];
    xhr.onreadystatechange = () => states.push(xhr.readyState);
    let loaded = null;
    xhr.addEventListener('load', (event) => { loaded = event.target; });
    xhr.open('post', '/api/items');
    xhr.setRequestHeader('Content-Type', 'application/json');
    xhr.send('{"name":"pen"}');

    assert.strictEqual(natives.length, 0);
    assert.strictEqual(posts.length, 1);
    const request = posts[0];
    assert.deepStrictEqual({url: request.url, method: request.method, headers: request.headers, body: request.body},
        {url: '/api/items', method: 'POST', headers: {'content-type': 'application/json'}, body: '{"name":"pen"}'});
    assert.ok(Number.isInteger(request.random));

    window.responseJS({random: request.random, bHook: '1', status: 201, headers: {'Content-Type': 'text/plain'}, response: 'made'});
    assert.deepStrictEqual(states, [1, 4]);
    assert.strictEqual(loaded, xhr);
    assert.strictEqual(xhr.status, 201);
    assert.strictEqual(xhr.responseText, 'made');
    assert.strictEqual(xhr.getResponseHeader('content-type'), 'text/plain');
    assert.strictEqual(xhr.getAllResponseHeaders(), 'content-type: text/plain\r\n');
});

test('with bHook "0" the request goes through the browser\'s own XMLHttpRequest', () => {
    const {window, posts, natives} = loadWindow();
    const xhr = new window.XMLHttpRequest();
    let loaded = false;
    xhr.onload = () => { loaded = true; };
    xhr.open('GET', 'http://other.example/data');
    xhr.setRequestHeader('X-Token', 't1');
    xhr.send();
    window.responseJS({random: posts[0].random, bHook: '0'});

    assert.strictEqual(natives.length, 1);
    const native = natives[0];
    assert.deepStrictEqual([native.method, native.url, native.async, native.headers['x-token']], ['GET', 'http://other.example/data', true, 't1']);
    Object.assign(native, {readyState: 4, status: 200, statusText: 'OK', responseText: 'native body', response: 'native body'});
    native.listeners.load.forEach((listener) => listener());

    assert.ok(loaded);
    assert.strictEqual(xhr.status, 200);
    assert.strictEqual(xhr.responseText, 'native body');
    assert.strictEqual(xhr.getResponseHeader('x-native'), 'yes');
});

test('the script does nothing when it runs a second time', () => {
    const {window} = loadWindow();
    const hooked = window.XMLHttpRequest;
    vm.runInNewContext(script, window);
    assert.strictEqual(window.XMLHttpRequest, hooked);
});

/*
 * Small stand-in for TinyMCE 3 (tiny_mce.js), written for this project. tinyMCE.init({mode: "exact",
 * elements, init_instance_callback, ...}) puts a simple editable area with a small toolbar in place
 * of each listed textarea and keeps the textarea's value in sync. Editors offer id, settings,
 * onChange.add(fn), getContent, setContent, save, getElement and remove; tinyMCE offers init, get,
 * triggerSave and execCommand("mceAddControl" | "mceRemoveControl", ui, id).
 */
(function () {
	function Dispatcher() { this.fns = []; }
	Dispatcher.prototype = {
		add: function (f) { this.fns.push(f); },
		dispatch: function (ed) { for (var i = 0; i < this.fns.length; i++) this.fns[i](ed); }
	};

	function Editor(ta, settings) {
		var self = this, bar = document.createElement('div'), body = this.body = document.createElement('div');
		this.id = ta.id;
		this.settings = settings;
		this.textarea = ta;
		this.onChange = new Dispatcher();
		this.container = document.createElement('div');
		this.container.className = 'mceEditor';
		bar.className = 'mceToolbar';
		[['bold', 'B'], ['italic', 'I'], ['underline', 'U'], ['insertunorderedlist', '\u2022']].forEach(function (c) {
			var b = document.createElement('button');
			b.type = 'button';
			b.title = c[0];
			b.appendChild(document.createTextNode(c[1]));
			b.onmousedown = function (e) { e.preventDefault(); document.execCommand(c[0], false, null); self.save(); };
			bar.appendChild(b);
		});
		body.className = 'mceContentBody';
		body.contentEditable = 'true';
		body.innerHTML = ta.value;
		body.style.cssText = 'min-height:' + (ta.rows || 4) * 1.3 + 'em;border:1px solid #999;padding:2px;background:#fff';
		this.container.appendChild(bar);
		this.container.appendChild(body);
		ta.parentNode.insertBefore(this.container, ta);
		ta.style.display = 'none';
		this.saved = this.getContent();
		body.oninput = body.onkeyup = function () { self.save(); };
		body.onblur = function () {
			self.save();
			if (self.getContent() != self.saved) { self.saved = self.getContent(); self.onChange.dispatch(self); }
		};
	}
	Editor.prototype = {
		getContent: function () { return this.body.innerHTML; },
		setContent: function (html) { this.body.innerHTML = html; this.save(); },
		save: function () { return (this.textarea.value = this.getContent()); },
		getElement: function () { return this.textarea; },
		remove: function () {
			if (this.container.parentNode) this.container.parentNode.removeChild(this.container);
			this.textarea.style.display = '';
			delete tinymce.editors[this.id];
		}
	};

	var tinymce = window.tinymce = window.tinyMCE = {
		editors: {},

		init: function (s) {
			var ids = s.mode == 'exact' ? String(s.elements || '').split(',') : [];
			ids.forEach(function (id) {
				id = id.trim();
				if (document.getElementById(id)) tinymce.execCommand('mceAddControl', false, id, s);
				else document.addEventListener('DOMContentLoaded', function () { tinymce.execCommand('mceAddControl', false, id, s); });
			});
		},

		get: function (id) { return this.editors[id]; },

		triggerSave: function () { for (var id in this.editors) this.editors[id].save(); },

		execCommand: function (cmd, ui, id, settings) {
			var ta = document.getElementById(id), ed = this.editors[id], cb;
			if (ed && (cmd == 'mceRemoveControl' || ed.textarea !== ta)) ed.remove();
			if (cmd != 'mceAddControl' || !ta || (ed && ed.textarea === ta)) return;
			ed = this.editors[id] = new Editor(ta, settings || {});
			cb = ed.settings.init_instance_callback;
			if (typeof cb == 'string') cb = window[cb];
			if (cb) cb(ed);
		}
	};
})();

;; Reads Clojure forms typed at a JLine prompt and prints each one, until end
;; of input (Ctrl-D). Run from the project root:
;;   mvn -q compile exec:java -Dexec.mainClass=clojure.main -Dexec.args=example/read_forms.clj
(import '(jline.console ConsoleReader)
        '(java.io PushbackReader)
        '(reply.reader.jline JlineInputReader))

(let [console (doto (ConsoleReader.) (.setPrompt "form> "))]
  (try
    (with-open [reader (PushbackReader. (JlineInputReader. {:console-reader console}))]
      (loop []
        (let [form (read reader false ::eof)]
          (when-not (= form ::eof)
            (prn form)
            (recur)))))
    ;; Under exec:java, JLine's shutdown hook does not get to give the
    ;; terminal back its echo, so do it here.
    (finally (.restore (.getTerminal console)))))

(ns reply.reader.jline.JlineInputReader
  "The functions behind the Java class reply.reader.jline.JlineInputReader: a
  Reader that hands out each line typed at a JLine console prompt, followed by a
  newline. The fields map names the console reader under :console-reader."
  (:import (jline.console ConsoleReader)
           (reply.reader.jline JlineInputReader)))

(defn -init
  "State holds the fields and the part of the last typed line not yet handed out."
  [fields]
  [[] {:fields fields
       :pending (atom "")}])

(defn- console-reader
  ^ConsoleReader [^JlineInputReader this]
  (get-in (.state this) [:fields :console-reader]))

(defn -read-char<>-int-int
  "Copies at most length characters of the last typed line into buffer at
  offset, reading the next line only when nothing of the last one is left.
  Returns how many were copied, or -1 when the console reader has no more lines."
  [^JlineInputReader this ^chars buffer offset length]
  (let [pending (:pending (.state this))
        ^String text (or (not-empty @pending)
                         (some-> (.readLine (console-reader this)) (str "\n")))]
    (if (nil? text)
      -1
      (let [n (min (int length) (.length text))]
        (.getChars text 0 n buffer (int offset))
        (reset! pending (subs text n))
        n))))

(defn -close
  [this]
  (.close (console-reader this)))

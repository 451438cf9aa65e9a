html { body { h1(title) } }
